/*
 * Runs as a posted Runnable and sets the search screen's views for the step chosen by kind. It
 * returns at once if the activity is already destroyed, so the views of a closed screen are never
 * touched.
 */
package app.ui.callbacks

import android.view.View
import android.widget.ProgressBar
import com.tech.analytics.R
import com.tech.analytics.activity.SearchUserActivity
import kotlinx.android.synthetic.main.activity_search_user.*

/**
 * UI steps of the user search, run on the UI thread. Kind 0: a search has started, so the
 * searching indicator shows. Kind 1: the search text was cleared, so the indicator and the
 * previous results go away.
 */
class SearchUserCoroutine(private val kind: Int, private val activity: SearchUserActivity) : Runnable {
    override fun run() {
        if (activity.isDestroyed) {
            return
        }
        val progressBar = activity.findViewById<ProgressBar>(R.id.progress_bar_search)
        // A kind other than 0 or 1 changes nothing.
        when (kind) {
            0 -> progressBar.visibility = View.VISIBLE
            1 -> {
                progressBar.visibility = View.GONE
                // Both the activity's adapter field and the recycler view's adapter are cleared,
                // so the old results no longer show and the activity no longer holds them.
                activity.adapter = null
                activity.recycler_view_search.adapter = null
            }
        }
    }
}
