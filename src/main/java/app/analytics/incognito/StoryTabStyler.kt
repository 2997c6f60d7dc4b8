/*
 * Runnable that restyles the stories tab bar. On the UI thread it gives the first tab's text a
 * bold italic style and every other tab a normal style. It then resizes the tab widths based on
 * the first tab. Nothing happens once the activity is destroyed.
 */
package app.analytics.incognito

import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity

import com.google.android.material.tabs.TabLayout
import com.tech.analytics.R

import app.util.Utilities

class StoryTabStyler(val activity: FragmentActivity, val fragment: UserStoryTabFragment) : Runnable {
    override fun run() {
        if (!activity.isDestroyed) {
            activity.runOnUiThread {
                val tabLayout = fragment.requireView().findViewById<TabLayout>(R.id.tab_layout_stories)
                // The tab count is read from the TabLayout's first child, the strip that holds one
                // view per tab.
                val tabStrip = tabLayout.getChildAt(0) as ViewGroup
                val tabLayoutTabCount = tabStrip.childCount
                for (i in 0 until tabLayoutTabCount) {
                    if (0 == i) {
                        Utilities.updateTabLayoutTextStyle(activity, tabLayout, tabLayout.getTabAt(i), "bold_italic")
                    } else {
                        Utilities.updateTabLayoutTextStyle(activity, tabLayout, tabLayout.getTabAt(i), "normal")
                    }
                }
                Utilities.resizeTabsWidth(tabLayout, tabLayout.getTabAt(0), "bold_italic")
            }
        }
    }

}
