/*
 * Parses the getStatus JSON once, in the constructor, with org.json; every value is read eagerly
 * into a field, and malformed text throws from the constructor. Nested objects that are present
 * become the small wrapper classes, and absent ones leave their field null. The exceptions are
 * account and subscriptionPage, which are built from an empty object, so callers always get one.
 * toString hands back the parsed JSON.
 */
package app.models

import app.jsengine.model.AnalyticsSettings
import com.tech.analytics.models.SubscriptionUIModel
import com.tech.analytics.models.stringList
import org.json.JSONObject

/**
 * The account status the backend answers to getStatus: the account, its subscription, what the
 * app may show (analytics, feature flags), the paywall page and the store ids to query.
 * Flags absent from the JSON read as false.
 * JSON: {"account": {"userId": "..."},
 *  "subscription": {"isActive": true}, "isSubscribed": true, "hasGoldPackage": false,
 *  "hasAccess": false, "analyticsSettings": {"isEnabled": true},
 *  "supportInfo": {"isSupportEnabled": true}, "ratingConfig": {"isEnabled": true, "interval": 20},
 *  "subscriptionIds": ["..."], "subscriptionPage": SubscriptionUIModel,
 *  "isAnalysisHidden": false, "useLegacyRecentStoryViewers": false, "hideSuperFollow": false,
 *  "watchAnonymousStoryPromoModeEnabled": false, "paidUserNotFollowingSelfBack": false,
 *  "paidUserLostFollowers": false, "showSubscriptionAfterLogin": true,
 *  "showSubscriptionOnSession": false, "isLikersMostHidden": false,
 *  "isNonFollowedLikesHidden": false, "isNonFollowerLikesHidden": false,
 *  "isLikeAndCommentDeletersHidden": false, "isDeletedTaggedPostsHidden": false,
 *  "isMostLikedPostsHidden": false}
 */
class UserSettings(json: String) {

    class Account(o: JSONObject) {
        /**
         * A missing userId reads as an empty string, not null.
         */
        val userId: String = o.optString("userId")
    }

    class Subscription(o: JSONObject) {
        val isActive: Boolean = o.optBoolean("isActive")
    }

    class SupportInfo(o: JSONObject) {
        val isSupportEnabled: Boolean = o.optBoolean("isSupportEnabled")
    }

    /** The rating dialog shows every [interval] days while enabled. */
    class RatingConfig(o: JSONObject) {
        val isEnabled: Boolean = o.optBoolean("isEnabled")
        /**
         * A missing interval falls back to 20 days.
         */
        val interval: Int = o.optInt("interval", 20)
    }

    /**
     * Kept after parsing only so that toString can give the JSON back.
     */
    private val o = JSONObject(json)

    /**
     * Never null: without an "account" object the account still exists, and its userId is "".
     */
    val account: Account = Account(o.optJSONObject("account") ?: JSONObject())
    /**
     * Null means the JSON had no "subscription" object, which is a different case from one whose
     * isActive is false.
     */
    val subscription: Subscription? = o.optJSONObject("subscription")?.let { Subscription(it) }
    val isSubscribed: Boolean = o.optBoolean("isSubscribed")
    val hasGoldPackage: Boolean = o.optBoolean("hasGoldPackage")
    val hasAccess: Boolean = o.optBoolean("hasAccess")
    /**
     * Null when "analyticsSettings" is absent; an object that lacks "isEnabled" gives disabled
     * settings.
     */
    val analyticsSettings: AnalyticsSettings? =
        o.optJSONObject("analyticsSettings")?.let { AnalyticsSettings(it.optBoolean("isEnabled")) }
    val supportInfo: SupportInfo? = o.optJSONObject("supportInfo")?.let { SupportInfo(it) }
    /**
     * Null when "ratingConfig" is absent, so the 20-day default applies only when the object
     * itself is there.
     */
    val ratingConfig: RatingConfig? = o.optJSONObject("ratingConfig")?.let { RatingConfig(it) }

    val useLegacyRecentStoryViewers: Boolean = o.optBoolean("useLegacyRecentStoryViewers")
    val hideSuperFollow: Boolean = o.optBoolean("hideSuperFollow")
    val watchAnonymousStoryPromoModeEnabled: Boolean = o.optBoolean("watchAnonymousStoryPromoModeEnabled")
    val paidUserNotFollowingSelfBack: Boolean = o.optBoolean("paidUserNotFollowingSelfBack")
    val paidUserLostFollowers: Boolean = o.optBoolean("paidUserLostFollowers")
    val showSubscriptionAfterLogin: Boolean = o.optBoolean("showSubscriptionAfterLogin")
    val showSubscriptionOnSession: Boolean = o.optBoolean("showSubscriptionOnSession")

    val isLikersMostHidden: Boolean = o.optBoolean("isLikersMostHidden")
    val isNonFollowedLikesHidden: Boolean = o.optBoolean("isNonFollowedLikesHidden")
    val isNonFollowerLikesHidden: Boolean = o.optBoolean("isNonFollowerLikesHidden")
    val isLikeAndCommentDeletersHidden: Boolean = o.optBoolean("isLikeAndCommentDeletersHidden")
    val isDeletedTaggedPostsHidden: Boolean = o.optBoolean("isDeletedTaggedPostsHidden")
    val isMostLikedPostsHidden: Boolean = o.optBoolean("isMostLikedPostsHidden")

    private val analysisHidden: Boolean = o.optBoolean("isAnalysisHidden")
    private val subscriptionIds: List<String> = o.stringList("subscriptionIds")
    /**
     * Built from an empty object when "subscriptionPage" is absent, so subscriptionPage() never
     * returns null.
     */
    private val subscriptionPage: SubscriptionUIModel =
        SubscriptionUIModel(o.optJSONObject("subscriptionPage") ?: JSONObject())

    /** Whether the Analysis/Activity tab strip of the profile tab is hidden. */
    fun isAnalysisHidden(): Boolean = analysisHidden

    /** The store ids of the subscriptions the app sells. */
    fun subscriptionIds(): List<String> = subscriptionIds

    fun subscriptionPage(): SubscriptionUIModel = subscriptionPage

    /**
     * Gives the parsed JSON back as valid JSON text, which this constructor can parse again.
     */
    override fun toString(): String = o.toString()
}
