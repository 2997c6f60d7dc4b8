/*
 * Chooses positions within the huge range of an InfinitePagerAdapter. setAdapter starts a hundred
 * rounds of pages in, so there is room to swipe backwards. setCurrentItem maps a page to the
 * position nearest the current one. With any other adapter, or an empty one, both methods behave
 * like a plain ViewPager.
 */
package com.tech.analytics.util

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager for an InfinitePagerAdapter. It starts far from position 0, so it can be swiped
 * both ways, and setCurrentItem takes a page in any numbering (a real page index or a position
 * the pager reported) and moves to the nearest position showing that page.
 */
class InfiniteViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    private val realCount: Int
        get() = (adapter as? InfinitePagerAdapter)?.realCount ?: 0

    /** The index of the shown page in the wrapped adapter. */
    val realCurrentItem: Int
        get() = if (realCount == 0) currentItem else currentItem % realCount

    override fun setAdapter(adapter: PagerAdapter?) {
        super.setAdapter(adapter)
        if (realCount > 0) {
            // With 4 real pages this is position 400, which shows page 0.
            super.setCurrentItem(realCount * 100, false)
        }
    }

    override fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        val count = realCount
        if (count == 0) {
            super.setCurrentItem(item, smoothScroll)
            return
        }
        // The same page near the current position, so that moving from the last page to the
        // first goes one step forward, not back across every page.
        val current = currentItem
        // Example with 4 pages at position 403 (page 3) and item 0: the target starts at 400,
        // which is 3 back. Because 3 is more than 4 / 2, the target becomes 404, one step forward.
        var target = current - current % count + item % count
        if (target - current > count / 2) {
            target -= count
        } else if (current - target > count / 2) {
            target += count
        }
        super.setCurrentItem(target, smoothScroll)
    }
}
