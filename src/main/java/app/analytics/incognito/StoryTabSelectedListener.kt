/*
 * Keeps the fragment's filter position in step with the strip and reloads its data for the chosen
 * tab. The font style and tab widths are updated both for the tab chosen and for the tab left.
 */
package app.analytics.incognito

import app.util.Utilities
import com.google.android.material.tabs.TabLayout

/**
 * Filter tabs of the own-stories strip: 0 reels, 1 video, 2 liked, 3 replied. The selected tab
 * is drawn bold italic and the one left behind goes back to the normal font.
 */
class StoryTabSelectedListener(private val fragment: UserStoryTabFragment) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        // The position is stored first, then the data for that position is loaded.
        fragment.userOwnStoriesSelectedTabPosition = tab.position
        fragment.updateUserOwnStoriesData(tab.position)
        Utilities.updateTabLayoutTextStyle(fragment.activity, tab.parent, tab, "bold_italic")
        Utilities.resizeTabsWidth(tab.parent, tab, "bold_italic")
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
        Utilities.updateTabLayoutTextStyle(fragment.activity, tab.parent, tab, "normal")
        Utilities.resizeTabsWidth(tab.parent, tab, "normal")
    }

    /**
     * Reselecting does nothing, so the data is not reloaded.
     */
    override fun onTabReselected(tab: TabLayout.Tab) {}
}
