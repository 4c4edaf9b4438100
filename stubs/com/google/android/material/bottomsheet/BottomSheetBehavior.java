// Stands in for the Material Components library's BottomSheetBehavior: only the inset fields the insets
// listener sets, and updatePeekHeight(), which updates the sheet's peek height from them.
package com.google.android.material.bottomsheet;

import android.view.View;

public class BottomSheetBehavior<V extends View> {
    /** Top system bar inset. */
    public int insetTop;
    /** Bottom system window inset, kept when the bottom is padded by it. */
    public int insetBottom;
    public boolean paddingBottomSystemWindowInsets;
    public boolean paddingLeftSystemWindowInsets;
    public boolean paddingRightSystemWindowInsets;
    public boolean marginLeftSystemWindowInsets;
    public boolean marginRightSystemWindowInsets;
    public boolean marginTopSystemWindowInsets;
    /** Bottom gesture inset. */
    public int gestureInsetBottom;
    public int peekHeight;
    /** The peek height with the bottom insets, as last computed by updatePeekHeight(). */
    public int effectivePeekHeight;

    public void updatePeekHeight() {
        effectivePeekHeight = peekHeight + Math.max(insetBottom, gestureInsetBottom);
    }
}
