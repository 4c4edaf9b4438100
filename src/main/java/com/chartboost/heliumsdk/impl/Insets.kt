package com.chartboost.heliumsdk.impl

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

/** A view's padding as it was before any insets were applied. */
class InitialPadding(val start: Int, val top: Int, val end: Int, val bottom: Int)

/** What the bottom-sheet insets branch needs: the sheet's behaviour and whether it takes gesture insets. */
class BottomSheetInsetsCallback(val behavior: BottomSheetBehavior<*>, val handlesGestureInsets: Boolean)

object ViewHelpers {
    @JvmStatic
    fun isLayoutRtl(view: View): Boolean = view.layoutDirection == View.LAYOUT_DIRECTION_RTL
}
