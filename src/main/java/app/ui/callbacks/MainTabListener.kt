/*
 * Responds to a tab being chosen in the main activity's navigation bar by recording its position,
 * tinting that tab's icon blue and clearing the tint on all other tabs. It then decides whether
 * the gold-package banner shows and whether the swipe-refresh layout is enabled. Last, it hands
 * the tab to ActivityThemer. Reselect and unselect events do nothing. All of this is skipped once
 * the activity is destroyed.
 */
package app.ui.callbacks

import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.analytics.data.ActivityThemer
import app.analytics.data.SubscriptionDataManager
import com.google.android.material.tabs.TabLayout
import com.tech.analytics.R
import com.tech.analytics.activity.MainActivity
import com.tech.analytics.util.customswiperefreshlayout.CustomSwipeRefreshLayout

class MainTabListener(val activity: MainActivity) : TabLayout.OnTabSelectedListener {
    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // Once the activity is destroyed, no view lookups or state changes happen at all.
        if (!activity.isDestroyed) {
            if (tab != null) {
                // A null tab leaves the previously stored position in place.
                activity.selectedFragmentPosition = tab.position

                var i = 0
                while (i < activity.findViewById<TabLayout>(R.id.tab_layout_navigation_bar).tabCount) {
                    if (i == tab.position) {
                        // The tint only applies if the tab's custom view holds an ImageView with
                        // id imgView that has a background; any missing link makes the safe-call
                        // chain a no-op. SRC_IN paints the background blue while keeping its alpha
                        // shape.
                        activity.findViewById<TabLayout>(R.id.tab_layout_navigation_bar).getTabAt(
                            i
                        )?.customView?.findViewById<ImageView>(
                            R.id.imgView
                        )?.background?.setColorFilter(
                            ContextCompat.getColor(
                                activity,
                                R.color.blue
                            ),
                            PorterDuff.Mode.SRC_IN
                        )
                    } else {
                        // Passing null removes a filter left by an earlier selection, so only one
                        // tab stays blue.
                        activity.findViewById<TabLayout>(R.id.tab_layout_navigation_bar).getTabAt(
                            i
                        )
                            ?.customView
                            ?.findViewById<ImageView>(R.id.imgView)
                            ?.background
                            ?.setColorFilter(null)
                    }

                    i++
                }
            }

            if (tab != null && tab.position == 2) {
                // Either flag being true hides the banner. A null status model counts as not
                // subscribed, so the banner shows on the tab at position 2 until subscription data
                // arrives.
                if (SubscriptionDataManager.subscriptionStatusModel?.subscription?.isActive == true
                    || SubscriptionDataManager.subscriptionStatusModel?.hasGoldPackage == true) {
                    activity.findViewById<LinearLayout>(R.id.linear_layout_gold_package)
                        .visibility = View.GONE
                } else {
                    activity.findViewById<LinearLayout>(R.id.linear_layout_gold_package)
                        .visibility = View.VISIBLE
                }
            } else {
                activity.findViewById<LinearLayout>(R.id.linear_layout_gold_package)
                    .visibility = View.GONE
            }

            // This is null when tab is null, so none of the index checks below match.
            val tabIndex = tab?.position

            // Each fragment decides whether refresh is allowed on its own page. An index outside
            // these four constants, or a null one, leaves isEnabled as it was.
            if (tabIndex == activity.USER_PROFILE_TAB_INDEX) {
                activity.findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout).isEnabled = activity.userProfileTabFragment.isRefreshEnabled
            } else if (tabIndex == activity.STORY_VIEWERS_TAB_INDEX) {
                activity.findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout).isEnabled = activity.userStoryTabFragment.isRefreshEnabled
            } else if (tabIndex == activity.SUPER_FOLLOW_TAB_INDEX) {
                activity.findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout).isEnabled = activity.superFollowFragment.isRefreshEnabled
            } else if (tabIndex == activity.INCOGNITO_TAB_INDEX) {
                activity.findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout).isEnabled = activity.incognitoModeStoryTabFragment.isRefreshEnabled
            }

            // Theming runs after visibility and refresh state are set, and it receives the tab
            // even when that tab is null.
            ActivityThemer.applyTheme(tab, activity)
        }
    }
}
