/*
 * Extends the pull-to-refresh layout with one extra child, the inflated loading pill, which this
 * class measures and places itself just below the spinner's resting position. The pill is hidden
 * after inflation. It is shown either by a pull that starts a refresh, through the wrapped
 * listener, or by setRefreshing(true); setRefreshing(false) hides it again. circleLoadingLayout
 * stays null unless the layout was inflated from XML.
 */
package com.tech.analytics.util.customswiperefreshlayout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.tech.analytics.R

/**
 * A pull-to-refresh layout that, while refreshing, also shows a loading pill near its top edge:
 * circleLoadingLayout, a spinner with the text view circleLoadingTitle, which the screen fills with
 * the refresh progress.
 */
class CustomSwipeRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SwipeRefreshLayout(context, attrs) {

    interface OnRefreshListener {
        fun onRefresh()
    }

    var circleLoadingLayout: LinearLayout? = null
        private set

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Added after the content child, because the base class takes its first child that is not
        // its own spinner as the scrolling content.
        val loadingLayout = LayoutInflater.from(context)
            .inflate(R.layout.custom_swipe_refresh_circle_loading, this, false) as LinearLayout
        loadingLayout.visibility = View.GONE
        addView(loadingLayout)
        circleLoadingLayout = loadingLayout
    }

    /**
     * A pull that starts a refresh shows the loading pill, then calls the listener.
     */
    fun setOnRefreshListener(listener: OnRefreshListener?) {
        if (listener == null) {
            super.setOnRefreshListener(null)
        } else {
            // The pill is shown before the listener runs, so a listener that calls
            // setRefreshing(false) right away hides it again.
            super.setOnRefreshListener {
                circleLoadingLayout?.visibility = View.VISIBLE
                listener.onRefresh()
            }
        }
    }

    override fun setRefreshing(refreshing: Boolean) {
        super.setRefreshing(refreshing)
        circleLoadingLayout?.visibility = if (refreshing) View.VISIBLE else View.GONE
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The base class measures only its content and its spinner.
        circleLoadingLayout?.let {
            // Measured after the base pass with this layout's own specs, because otherwise the
            // pill would have no measured size for onLayout to use.
            measureChild(it, widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        circleLoadingLayout?.let {
            val childLeft = (measuredWidth - it.measuredWidth) / 2
            // The top edge sits just below the spinner's resting place: progressViewEndOffset plus
            // the spinner's diameter. The left edge centres the pill across this layout's measured
            // width.
            val childTop = progressViewEndOffset + progressCircleDiameter
            it.layout(childLeft, childTop, childLeft + it.measuredWidth, childTop + it.measuredHeight)
        }
    }
}
