/*
 * Records which subscription feature page the user has settled on. On each selection it stores the
 * raw position on the activity and reduces it to a page index. It then shifts that index back into
 * the full feature order built by SingleOfferFeatureList and stores the matching analytics source
 * value on the activity. The scroll callbacks stay empty because only the settled selection
 * matters.
 */
package app.ui.callbacks

import androidx.viewpager.widget.ViewPager
import com.tech.analytics.activity.SubscriptionSingleOfferActivity
import app.analytics.data.AnalyticsManager

class SingleOfferPageChangeListener(
    val activity: SubscriptionSingleOfferActivity
) : ViewPager.OnPageChangeListener {
    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    override fun onPageSelected(position: Int) {
        // currentPage keeps the raw position; only pageSlot is reduced.
        activity.currentPage = position

        // The position is taken modulo the page count, so it wraps to a page index.
        var pageSlot = activity.currentPage % (activity.pagerAdapter?.realCount ?: 0)
        // Shift the index past feature pages that are not shown
        if (activity.hideAnonymousStoryWatch && pageSlot != 0) {
            // Page 0 never moves, because the first page is always present. Every other slot moves
            // up one, so list position 1 becomes 2.
            pageSlot += 1
        }
        // When the not-following-back page is hidden, indexes at or past its slot move up by one.
        // For example, with both hidden, position 1 becomes 2 and then 3, which is MY_STORIES.
        if (!activity.showNotFollowingBack &&
            ((activity.hideAnonymousStoryWatch && pageSlot != 0) || (!activity.hideAnonymousStoryWatch && pageSlot != 0 && pageSlot != 1))
        ) {
            // With the story-watch page shown, slots 0 and 1 come before the missing page and stay
            // put, so slot 2 becomes 3. With it hidden, every slot except 0 moves again.
            pageSlot += 1
        }

        // Indexes above 10 record UNKNOWN.
        activity.pageSource =
            when (pageSlot) {
                // Only the enum's value is stored in pageSource, not the constant itself.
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
            }.value
    }
}
