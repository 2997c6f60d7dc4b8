/*
 * Lets a touch land on a row while the list is still settling after a fling or a smooth scroll.
 * The scroll state is read before the base class sees the down event, then the scroll is stopped
 * by hand and the event is left to the children.
 */
package com.tech.analytics.util

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView that hands a tap to the touched row even while it is scrolling by itself. A
 * plain RecyclerView swallows the first tap during a smooth scroll to stop the scroll; here the
 * scroll stops and the row still gets the touch.
 */
class UninterruptedItemClickRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        // This must be read before the base call, because that call moves a settling list into the
        // dragging state.
        val wasSettling = scrollState == SCROLL_STATE_SETTLING
        val intercepted = super.onInterceptTouchEvent(e)
        if (e.actionMasked == MotionEvent.ACTION_DOWN && wasSettling) {
            stopScroll()
            return false
        }
        return intercepted
    }
}
