/*
 * Gives every row insetPx on its left, right and bottom, and gives only the row at adapter
 * position 0 a top inset. Neighbouring rows are therefore exactly insetPx apart instead of twice
 * that.
 */
package com.tech.analytics.util

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps insetPx of space around the rows of a vertical list: on the left, the right and below every
 * row, and above the first one, so rows are evenly spaced from each other and from the edges.
 */
class InsetItemDecoration(private val insetPx: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val top = if (parent.getChildAdapterPosition(view) == 0) insetPx else 0
        outRect.set(insetPx, top, insetPx, insetPx)
    }
}
