/*
 * Records which subscription feature page the user has landed on. onPageSelected stores the
 * position on SubscriptionActivity and writes the matching AnalyticsManager source value into
 * pageSourceValue. The scroll callbacks do nothing.
 */
package app.ui.callbacks

import androidx.viewpager.widget.ViewPager

import app.analytics.data.AnalyticsManager

import com.tech.analytics.activity.SubscriptionActivity

class SubscriptionPageChangeListener(private val activity: SubscriptionActivity)
    : ViewPager.OnPageChangeListener {
    override fun onPageScrollStateChanged(position: Int) { }

    override fun onPageScrolled(position: Int,
                                positionOffset: Float,
                                positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        activity.currentPosition = position
        // The stored position is wrapped by the page count of pagerSource before it is mapped.
        val pos = activity.currentPosition % (activity.pagerSource?.count() ?: 0)
        var updatedPos = pos
        // A skipped feature two moves every page after the first up one index.
        if (activity.skipFeatureTwo && pos != 0) {
            updatedPos++
        }
        // A second shift steps over the feature-eleven slot when it is left out, while page 0, and
        // page 1 when two is present, stay put. Example: two present and eleven left out, so pos 2
        // becomes 3, which maps to MY_STORIES.
        if (!activity.includeFeatureEleven &&
            ((activity.skipFeatureTwo && updatedPos != 0) ||
            (!activity.skipFeatureTwo && (updatedPos != 0 && updatedPos != 1)))) {
            updatedPos++
        }
        // Index 2 is the feature-eleven slot. Any index outside 0 to 10 maps to UNKNOWN.
        val source = when (updatedPos) {
            0 -> AnalyticsManager.SubscriptionInnerPageSource.BLOCKERS_AND_PROFILE_VIEWERS
            1 -> AnalyticsManager.SubscriptionInnerPageSource.ANONYMOUS_STORYWATCH
            2 -> AnalyticsManager.SubscriptionInnerPageSource.USERS_NOT_FOLLOWING_SELF_BACK_AND_LOST_FOLLOWERS
            3 -> AnalyticsManager.SubscriptionInnerPageSource.MY_STORIES
            4 -> AnalyticsManager.SubscriptionInnerPageSource.STORY_VIEWERS
            5 -> AnalyticsManager.SubscriptionInnerPageSource.MY_STORY_DETAIL_VIEWERS
            6 -> AnalyticsManager.SubscriptionInnerPageSource.OTHER_PROFILE_MY_STORIES
            7 -> AnalyticsManager.SubscriptionInnerPageSource.OTHER_PROFILE_LIST
            8 -> AnalyticsManager.SubscriptionInnerPageSource.AD_FREE
            9 -> AnalyticsManager.SubscriptionInnerPageSource.ENGAGEMENT
            10 -> AnalyticsManager.SubscriptionInnerPageSource.SUPER_FOLLOW
            else -> AnalyticsManager.SubscriptionInnerPageSource.UNKNOWN
        }
        activity.pageSourceValue = source.value
    }
}
