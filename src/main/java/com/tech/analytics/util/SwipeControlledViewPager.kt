/*
 * A pager whose touch handling can be switched off. After setPagingEnabled(false), both touch
 * hooks return false without calling the base class. Drags then neither change the page nor get
 * claimed by the pager, and touches still reach the pages' own views.
 */
package com.tech.analytics.util

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose swiping between pages can be switched off. With paging disabled it takes no
 * touches, so pages only change through setCurrentItem (for example from the tabs).
 */
class SwipeControlledViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    private var pagingEnabled = true

    fun setPagingEnabled(enabled: Boolean) {
        pagingEnabled = enabled
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return pagingEnabled && super.onInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return pagingEnabled && super.onTouchEvent(ev)
    }
}
