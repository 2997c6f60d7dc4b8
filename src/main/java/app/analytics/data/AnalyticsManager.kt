/*
 * Defines integer codes for main page types and subscription page sources, plus helpers for
 * reporting in-app errors to Firebase Analytics. Each enum entry carries a fixed Int, and the two
 * source enums can be turned back from that Int. logError shortens both strings, puts them in a
 * Bundle and logs them as an "inapp_error" event on the AppSession's Firebase instance.
 */
package app.analytics.data

import android.os.Bundle
import com.tech.analytics.session.AppSession

object AnalyticsManager {
    enum class MainPageType(val value: Int) {
        UNKNOWN(0),
        MAIN_SINGLE(1),
        MAIN_TRIPLE(2),
        OFFER(3)
    }

    enum class SubscriptionPageSource(val value: Int) {
        UNKNOWN(0),
        BLOCKERS(1),
        PROFILE_VIEWERS(2),
        STORY_VIEWERS(3),
        MY_STORIES(4),
        ANONYMOUS_STORYWATCH(5),
        SUPER_FOLLOW(6),
        MY_STORY_DETAIL_VIEWERS(7),
        MAIN_SCREEN_TRY_FOR_FREE(8),
        OTHER_PROFILE_MY_STORIES(9),
        OTHER_PROFILE_LIST(10),
        NON_FOLLOWER_LIKES(11),
        LIKE_AND_COMMENT_DELETERS(12),
        DELETED_TAGGED_POSTS(13),
        SESSION(14),
        RECENT_STORY_VIEW_ANALYSIS(15),
        USERS_NOT_FOLLOWING_SELF_BACK(16),
        LOST_FOLLOWERS(17);

        companion object {
            /**
             * Returns the entry with a matching code, or null when none matches: 14 gives SESSION,
             * 99 gives null.
             */
            fun fromValue(value: Int) = SubscriptionPageSource.entries.find { it.value == value }
        }
    }

    /**
     * The codes differ from SubscriptionPageSource even for shared names, such as
     * ANONYMOUS_STORYWATCH, which is 2 here and 5 there, so the two enums cannot be mixed.
     */
    enum class SubscriptionInnerPageSource(val value: Int) {
        UNKNOWN(0),
        BLOCKERS_AND_PROFILE_VIEWERS(1),
        ANONYMOUS_STORYWATCH(2),
        MY_STORIES(3),
        STORY_VIEWERS(4),
        MY_STORY_DETAIL_VIEWERS(5),
        OTHER_PROFILE_MY_STORIES(6),
        OTHER_PROFILE_LIST(7),
        AD_FREE(8),
        SUPER_FOLLOW(9),
        ENGAGEMENT(10),
        USERS_NOT_FOLLOWING_SELF_BACK_AND_LOST_FOLLOWERS(11);

        companion object {
            fun fromValue(value: Int) = SubscriptionInnerPageSource.entries.find { it.value == value }
        }
    }

    /**
     * minOf stops substring from throwing on short input: a 40-character value comes back whole,
     * and a 150-character one is cut to 100.
     */
    fun firebasifyStringParamValue(value: String): String =
        value.substring(0, minOf(100, value.length)) // keeps at most the first 100 characters

    fun logError(type: String, description: String) {
        val params = Bundle().apply {
            putString("type", firebasifyStringParamValue(type))
            putString("desc", firebasifyStringParamValue(description))
        }
        val session = AppSession.instance
        // Runs before firebaseAnalytics is read, so the session is set up before any event goes
        // out.
        session.ensureInitialized()
        session.firebaseAnalytics.logEvent("inapp_error", params)
    }
}
