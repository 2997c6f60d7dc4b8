/*
 * Runnable that tears down the super-follow log list and rebuilds it through setupEventLogList,
 * doing nothing once the activity is destroyed.
 */
package app.analytics.incognito

import androidx.fragment.app.FragmentActivity
import com.tech.analytics.R
import com.tech.analytics.util.UninterruptedItemClickRecyclerView

class ClearRecyclerTask(val activity: FragmentActivity,val fragment: SuperFollowFragment) : Runnable {
    override fun run() {
        if (!activity.isDestroyed) {
            // Auto-scroll callbacks are removed before the adapter and layout manager are cleared
            // and rebuilt.
            fragment.handlerAutoScroll.removeCallbacks(fragment.runnableAutoScroll)
            fragment.requireView().findViewById<UninterruptedItemClickRecyclerView>(R.id.recycler_view_super_follow_logs).adapter = null
            fragment.superFollowAdapter = null
            fragment.requireView().findViewById<UninterruptedItemClickRecyclerView>(R.id.recycler_view_super_follow_logs).layoutManager = null
            fragment.autoScrollLayoutManager = null
            // Rebuilding comes last, after both the recycler's and the fragment's references have
            // been nulled.
            fragment.setupEventLogList(fragment,activity)
        }
    }
}
