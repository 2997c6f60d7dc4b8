/*
 * Posted to the UI thread with the search screen, it reads the screen's searchUserList and adapter
 * fields as they are when it runs, not as they were when it was made.
 */
package com.tech.analytics.activity

import android.view.View
import android.widget.ProgressBar
import com.tech.analytics.R
import com.tech.analytics.adapter.UserSearchListAdapter
import kotlinx.android.synthetic.main.activity_search_user.*

/**
 * Shows the latest search results on the UI thread: the searching indicator goes away, and the
 * list gets the results, with a new adapter the first time and the same adapter afterwards.
 */
class SearchResultsUpdater(private val activity: SearchUserActivity) : Runnable {
    override fun run() {
        if (activity.isDestroyed) {
            return
        }
        activity.findViewById<ProgressBar>(R.id.progress_bar_search).visibility = View.GONE
        // With no results yet, the indicator is hidden but the list keeps what it showed.
        val searchUserList = activity.searchUserList ?: return
        val adapter = activity.adapter
        if (adapter == null) {
            activity.adapter = UserSearchListAdapter(searchUserList, activity)
            activity.recycler_view_search.adapter = activity.adapter
        } else {
            adapter.searchUserList = searchUserList
            adapter.notifyDataSetChanged()
        }
    }
}
