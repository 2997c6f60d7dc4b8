/*
 * Draws one circle per real page of the attached pager and a filled circle over the current page.
 * It keeps currentPage, snapPage and pageOffset up to date from the pager's page-change callbacks.
 * Reported positions are folded into real pages with position % count, where count is realCount
 * for an InfinitePagerAdapter and the plain count otherwise. Until setViewPager is called, count
 * is 0 and nothing is drawn.
 */
package com.tech.analytics.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.tech.analytics.R

/**
 * A row of circles, one per real page of an InfiniteViewPager, with the shown page filled. With
 * snap on, the fill jumps when a page is selected; otherwise it follows the swipe.
 */
class InfiniteCirclePageIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs), ViewPager.OnPageChangeListener {

    /**
     * This is 3.5 dp in pixels, so each circle is 7 dp wide and neighbouring centres are 14 dp
     * apart.
     */
    private val radius = 3.5f * resources.displayMetrics.density
    private val pagePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, R.color.sub_indicator_page)
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, R.color.sub_indicator_fill)
    }

    private var viewPager: ViewPager? = null
    private var snap = false
    private var currentPage = 0
    private var snapPage = 0
    private var pageOffset = 0f

    private val count: Int
        get() {
            val adapter = viewPager?.adapter ?: return 0
            return if (adapter is InfinitePagerAdapter) adapter.realCount else adapter.count
        }

    fun setSnap(snap: Boolean) {
        this.snap = snap
        invalidate()
    }

    fun setViewPager(view: ViewPager) {
        // Detaches from any previous pager first, so that only one pager drives the indicator.
        viewPager?.removeOnPageChangeListener(this)
        viewPager = view
        view.addOnPageChangeListener(this)
        currentPage = realPage(view.currentItem)
        snapPage = currentPage
        requestLayout()
        invalidate()
    }

    /**
     * With count 0, every position maps to page 0, which avoids a modulo by zero.
     */
    private fun realPage(position: Int): Int = if (count == 0) 0 else position % count

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Scroll updates keep currentPage current even with snap on, but they redraw only without
        // snap. With snap, the fill moves in onPageSelected.
        currentPage = realPage(position)
        pageOffset = positionOffset
        if (!snap) {
            invalidate()
        }
    }

    override fun onPageSelected(position: Int) {
        if (snap) {
            currentPage = realPage(position)
            snapPage = currentPage
            invalidate()
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val pages = count
        // Each circle is 2·radius wide, with a 2·radius gap between neighbours. For 3 pages at
        // radius 7 px that is 42 + 28 = 70 px, plus padding and 1.
        val width = paddingLeft + paddingRight + (pages * 2 * radius + (pages - 1).coerceAtLeast(0) * radius * 2).toInt() + 1
        val height = paddingTop + paddingBottom + (2 * radius).toInt() + 1
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val pages = count
        if (pages == 0) {
            return
        }
        val step = radius * 4
        val rowWidth = (pages - 1) * step
        // Centres the span from the first to the last circle centre inside the padded width. The
        // outer circles reach one radius beyond that span.
        val startX = paddingLeft + (width - paddingLeft - paddingRight - rowWidth) / 2f
        val y = paddingTop + (height - paddingTop - paddingBottom) / 2f
        for (i in 0 until pages) {
            canvas.drawCircle(startX + i * step, y, radius, pagePaint)
        }
        // Without snap the fill follows the swipe; from the last page on it moves past the last
        // circle until the first page is reached.
        val filled = if (snap) snapPage.toFloat() else currentPage + pageOffset
        canvas.drawCircle(startX + filled * step, y, radius, fillPaint)
    }
}
