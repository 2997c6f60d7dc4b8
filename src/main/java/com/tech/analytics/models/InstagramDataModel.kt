/*
 * Joins three pieces: the model base that keeps its source JSON, the mapping from each resource
 * identifier to its model class, and the cached variants built from stored text. fromJson parses
 * the text once and passes the JSONObject to the chosen constructor, which reads its fields from
 * it. Cached models bypass that mapping: they hold the raw JSON with mode cached instead of the
 * identifier's own class. Code that receives a model must therefore check mode or type before
 * casting it to a specific model.
 */
package com.tech.analytics.models

import org.json.JSONObject

/**
 * Base of every model built from the backend's JSON. A model keeps the JSON object it was read
 * from, so it can be handed on as text ([jsonData], [toJsonString]) and rebuilt from it.
 */
abstract class InstagramDataModel(private val source: JSONObject) {

    /** Whether the model came fresh from the backend or from the local cache. */
    enum class Mode { live, cached }

    /**
     * Only CachedInstagramModel overrides this, so every model built by fromJson reports live.
     */
    open val mode: Mode
        get() = Mode.live

    /**
     * jsonData and toJsonString give the same text. ReelTray's list constructor reads items back
     * through jsonData to rebuild its JSON.
     */
    val jsonData: String
        get() = source.toString()

    fun toJsonString(): String = source.toString()

    /**
     * For example, a Comment read from {"text":"hi"} prints as Comment{"text":"hi"}.
     */
    override fun toString(): String = javaClass.simpleName + source.toString()

    companion object {
        /**
         * Builds the model of [identifier] from the backend's JSON text of it.
         * Throws org.json.JSONException when [json] is not a JSON object.
         */
        @JvmStatic
        fun fromJson(identifier: InstagramResourceIdentifier, json: String): InstagramDataModel {
            val o = JSONObject(json)
            // This when is an expression over the enum with no else, so adding an identifier fails
            // to compile until it is mapped here. Several identifiers share a class: selfProfile
            // and fullProfile both give UserProfile, so the class alone does not tell which
            // resource a model holds.
            return when (identifier) {
                InstagramResourceIdentifier.usersNotFollowedBySelfBack,
                InstagramResourceIdentifier.usersNotFollowingSelfBack,
                InstagramResourceIdentifier.lostFollowers,
                InstagramResourceIdentifier.gainedFollowers,
                InstagramResourceIdentifier.blockers,
                InstagramResourceIdentifier.profileViewers,
                InstagramResourceIdentifier.likersMost,
                InstagramResourceIdentifier.likersLeast,
                InstagramResourceIdentifier.nonFollowedLikes,
                InstagramResourceIdentifier.nonFollowerLikes -> GenericUserList(o)
                InstagramResourceIdentifier.recentReelMediaViewList -> MediaViewSource(o)
                InstagramResourceIdentifier.recentViewAnalysis -> ReelMediaRecentViewAnalysisList(o)
                InstagramResourceIdentifier.reelMediaViewerAnalysis -> ReelMediaViewerAnalysis(o)
                InstagramResourceIdentifier.reelMediaViewers -> ReelMediaViewers(o)
                InstagramResourceIdentifier.selfProfile,
                InstagramResourceIdentifier.fullProfile -> UserProfile(o)
                InstagramResourceIdentifier.activeReelData -> ActiveReelModel(o)
                InstagramResourceIdentifier.reelsTray -> IncognitoReelsTray(o)
                InstagramResourceIdentifier.selfReelMediaLists -> SelfReelMediaLists(o)
                InstagramResourceIdentifier.selfViewerExistingReelMediaList -> ReelTray(o)
                InstagramResourceIdentifier.likeAndCommentDeleters,
                InstagramResourceIdentifier.deletedTaggedPosts -> DeletedContentSource(o)
                InstagramResourceIdentifier.mostLikedPosts,
                InstagramResourceIdentifier.leastLikedPosts,
                InstagramResourceIdentifier.userLogDetail -> UserMediaFeed(o)
                InstagramResourceIdentifier.userStatistics -> UserStatistics(o)
                InstagramResourceIdentifier.userReel -> Reel(o)
                InstagramResourceIdentifier.detailedAnalysisSettings -> DetailedAnalysisSettings(o)
                InstagramResourceIdentifier.closestFriendsInfo,
                InstagramResourceIdentifier.customerFriendsPreview -> GenericUserListPreview(o)
                InstagramResourceIdentifier.superFollowPreviewEventList,
                InstagramResourceIdentifier.superFollowEventList -> FollowLogStore(o)
                InstagramResourceIdentifier.superFollowUsers -> SuperFollowData(o)
                InstagramResourceIdentifier.profileSearch -> SearchUserList(o)
            }
        }
    }
}

/**
 * The last good JSON of [identifier], handed back from the local cache when the backend could not
 * answer. Screens treat it as an error: the data may be stale.
 */
open class CachedInstagramModel(val identifier: InstagramResourceIdentifier, json: JSONObject) :
    InstagramDataModel(json) {

    /** A null [json] (nothing was cached) gives an empty model. */
    constructor(identifier: InstagramResourceIdentifier, json: String?) :
        this(identifier, if (json == null) JSONObject() else JSONObject(json))

    /**
     * This override is the only thing that marks a model as possibly stale. The JSON itself is not
     * parsed into the identifier's model class.
     */
    override val mode: Mode
        get() = Mode.cached
}

/**
 * A cached model of an identifier whose data is media (posts, stories, story viewers), handed
 * back like [CachedInstagramModel].
 */
class CachedMediaModel(identifier: InstagramResourceIdentifier, json: JSONObject) :
    CachedInstagramModel(identifier, json) {

    /**
     * The same null rule applies as in the parent's constructor. Non-null text that is not a JSON
     * object throws JSONException.
     */
    constructor(identifier: InstagramResourceIdentifier, json: String?) :
        this(identifier, if (json == null) JSONObject() else JSONObject(json))
}
