/*
 * Runnable that hides the progress dialog and shows a failed-to-load toast on the adapter's weakly
 * held activity.
 */
package app.profile.ui

import com.tech.analytics.R
import com.tech.analytics.adapter.UserSearchListAdapter
import app.util.Utilities

class SearchToastRunnable(private val adapter: UserSearchListAdapter) : Runnable {
    override fun run() {
        Utilities.hideProgressDialog()
        Utilities.showToast(adapter.weakActivity.get()!!, R.string.failed_to_load_data, 0)
    }
}
