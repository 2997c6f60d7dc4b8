/*
 * Ends a pull-to-refresh on the main screen by re-enabling the swipe layout and stopping its
 * spinner, looking the view up in the activity each time.
 */
package app.ui.callbacks

import com.tech.analytics.R
import com.tech.analytics.activity.MainActivity
import com.tech.analytics.util.customswiperefreshlayout.CustomSwipeRefreshLayout

internal class MainRefreshTask(private val activity: MainActivity): Runnable {
    override fun run() {
        activity.findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout).isEnabled = true
        activity.findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
    }
}
