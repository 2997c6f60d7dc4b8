/*
 * Runnable that copies eventList items into superFollowAdapter and forces a full redraw.
 */
package app.analytics.incognito

class AdapterRefreshTask(val fragment:SuperFollowFragment) : Runnable {
    override fun run() {
        fragment.superFollowAdapter?.items =fragment. eventList?.items!!
        fragment.superFollowAdapter?.notifyDataSetChanged()
    }
}
