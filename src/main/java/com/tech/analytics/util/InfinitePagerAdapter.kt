/*
 * Presents the wrapped adapter's pages as an almost endless run of positions: getCount reports
 * Int.MAX_VALUE, and each item call passes on position % realCount. With 3 real pages, position 7
 * creates page 1. Update, state and observer calls are passed straight through to the wrapped
 * adapter.
 */
package com.tech.analytics.util

import android.database.DataSetObserver
import android.os.Parcelable
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * Wraps a PagerAdapter so the pages repeat without end: position p shows page p % realCount of
 * the wrapped adapter.
 */
class InfinitePagerAdapter(private val adapter: PagerAdapter) : PagerAdapter() {

    /** The number of pages of the wrapped adapter. */
    val realCount: Int
        get() = adapter.count

    /**
     * Returns 0 for an empty wrapped adapter, so the pager asks for no item and the % realCount
     * below never runs with a zero divisor.
     */
    override fun getCount(): Int = if (realCount == 0) 0 else Int.MAX_VALUE

    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        adapter.instantiateItem(container, position % realCount)

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        adapter.destroyItem(container, position % realCount, obj)
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        adapter.setPrimaryItem(container, position % realCount, obj)
    }

    override fun startUpdate(container: ViewGroup) {
        adapter.startUpdate(container)
    }

    override fun finishUpdate(container: ViewGroup) {
        adapter.finishUpdate(container)
    }

    override fun isViewFromObject(view: android.view.View, obj: Any): Boolean = adapter.isViewFromObject(view, obj)

    override fun saveState(): Parcelable? = adapter.saveState()

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
        adapter.restoreState(state, loader)
    }

    override fun registerDataSetObserver(observer: DataSetObserver) {
        adapter.registerDataSetObserver(observer)
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver) {
        adapter.unregisterDataSetObserver(observer)
    }
}
