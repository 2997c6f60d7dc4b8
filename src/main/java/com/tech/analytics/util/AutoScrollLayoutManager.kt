/*
 * Replaces the list's smooth scroll with one that covers a fixed, slow distance per unit of time.
 * Scrolling to a far position therefore becomes a steady crawl instead of a quick jump.
 */
package com.tech.analytics.util

import android.content.Context
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * A LinearLayoutManager whose smooth scroll crawls slowly towards the target position, so a far
 * target (e.g. 9999 in a 10000-row adapter) turns the list into a marquee.
 */
class AutoScrollLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout) {

    override fun smoothScrollToPosition(recyclerView: RecyclerView?, state: RecyclerView.State?, position: Int) {
        // Without a RecyclerView there is no context to build the scroller from, so the request is
        // dropped.
        val context = recyclerView?.context ?: return
        val smoothScroller = object : LinearSmoothScroller(context) {
            // Returns milliseconds per pixel. At 420 dpi, 7000 / 420 is about 16.7 ms per pixel,
            // so one inch takes seven seconds on any screen density.
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float =
                MILLISECONDS_PER_INCH / displayMetrics.densityDpi
        }
        smoothScroller.targetPosition = position
        startSmoothScroll(smoothScroller)
    }

    companion object {
        /** Time to scroll one inch; the default scroller takes 25 ms. */
        private const val MILLISECONDS_PER_INCH = 7000f
    }
}
