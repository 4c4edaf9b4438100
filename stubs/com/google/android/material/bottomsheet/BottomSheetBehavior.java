// Stands in for the Material Components library's BottomSheetBehavior: only the inset fields the insets
// listener sets, and H(), which updates the sheet's peek height from them.
package com.google.android.material.bottomsheet;

import android.view.View;

public class BottomSheetBehavior<V extends View> {
    /** Top system bar inset. */
    public int v;
    /** Bottom system window inset, kept when n (pad the bottom by it) is set. */
    public int u;
    public boolean n;
    /** Pad left (o) and right (p) by the system bars. */
    public boolean o;
    public boolean p;
    /** Set the left (r), right (s) and top (t) margins to the system bars. */
    public boolean r;
    public boolean s;
    public boolean t;
    /** Bottom gesture inset. */
    public int l;
    public int peekHeight;
    /** The peek height with the bottom insets, as last computed by H(). */
    public int effectivePeekHeight;

    public void H() {
        effectivePeekHeight = peekHeight + Math.max(u, l);
    }
}
