/*
 * Models for story viewer data. Each is built from one JSONObject, or from text parsed into one,
 * and every list element is wrapped as a GenericUserListItem. Some types expose their data as
 * properties; others keep private fields behind accessor functions of the same name.
 * ReelMediaRecentViewAnalysisList differs from the rest: each of its sections is built even when
 * missing, from an empty object.
 */
package com.tech.analytics.models

import org.json.JSONObject

/**
 * Who watched the signed-in user's stories (legacy list): each viewer with how many of the
 * recent stories they watched (count).
 * JSON: {"users": [GenericUserListItem, ...], "media_count": 5}
 */
class MediaViewSource(o: JSONObject) : InstagramDataModel(o) {

    constructor(json: String) : this(JSONObject(json))

    /**
     * Unlike the viewer lists of the other types, this list is declared non-null.
     */
    val users: List<GenericUserListItem> = o.list("users") { GenericUserListItem(it) }
    /**
     * optInt gives 0 when media_count is missing or not a number.
     */
    val mediaCount: Int = o.optInt("media_count")
}

/**
 * Story viewers compared with the follow lists: viewers who do not follow the user, and viewers
 * the user does not follow.
 * JSON: {"non_follower_viewers": [GenericUserListItem, ...],
 * "non_followed_viewers": [GenericUserListItem, ...]}
 */
class ReelMediaViewerAnalysis(o: JSONObject) : InstagramDataModel(o) {

    constructor(json: String) : this(JSONObject(json))

    private val nonFollowerViewers: List<GenericUserListItem>? =
        o.listOrNull("non_follower_viewers") { GenericUserListItem(it) }
    private val nonFollowedViewers: List<GenericUserListItem>? =
        o.listOrNull("non_followed_viewers") { GenericUserListItem(it) }

    /**
     * Return the stored list or null. These accessors share the names of the private fields they
     * read.
     */
    fun nonFollowerViewers(): List<GenericUserListItem>? = nonFollowerViewers
    fun nonFollowedViewers(): List<GenericUserListItem>? = nonFollowedViewers
}

/**
 * Viewers of one story item, whole and split by follow relation. summary holds the counts.
 * JSON: {"summary": {"viewer_count": 12}, "all_viewers": [GenericUserListItem, ...],
 * "not_following_me_viewers": [...], "following_me_viewers": [...],
 * "i_dont_follow_viewers": [...], "mutual_follower_non_viewers": [...]}
 */
class ReelMediaViewers(o: JSONObject) : InstagramDataModel(o) {

    constructor(json: String) : this(JSONObject(json))

    /** JSON: {"viewer_count": 12} */
    class Summary(o: JSONObject) : InstagramDataModel(o) {
        // optInt gives 0 when viewer_count is missing or not a number.
        val viewerCount: Int = o.optInt("viewer_count")
    }

    /**
     * Summary is built only when objectOrNull yields an object; otherwise summary stays null.
     */
    val summary: Summary? = o.objectOrNull("summary")?.let { Summary(it) }
    val allViewers: List<GenericUserListItem>? = o.listOrNull("all_viewers") { GenericUserListItem(it) }
    val notFollowingMeViewers: List<GenericUserListItem>? =
        o.listOrNull("not_following_me_viewers") { GenericUserListItem(it) }
    val followingMeViewers: List<GenericUserListItem>? =
        o.listOrNull("following_me_viewers") { GenericUserListItem(it) }
    val iDontFollowViewers: List<GenericUserListItem>? =
        o.listOrNull("i_dont_follow_viewers") { GenericUserListItem(it) }
    val mutualFollowerNonViewers: List<GenericUserListItem>? =
        o.listOrNull("mutual_follower_non_viewers") { GenericUserListItem(it) }
}

/**
 * Analysis of the recent story viewers: who watched (story viewers, with how many stories each
 * watched), the viewers in detail (blockers among them), who replied, and who viewed the profile.
 * JSON: {"story_viewers": ViewerList, "story_viewer_details": ViewerList,
 * "viewer_entries": ViewerList, "profile_viewers": ViewerList}
 */
class ReelMediaRecentViewAnalysisList(o: JSONObject) : InstagramDataModel(o) {

    constructor(json: String) : this(JSONObject(json))

    /** JSON: {"items": [GenericUserListItem, ...]} */
    class ViewerList(o: JSONObject) : InstagramDataModel(o) {
        // Whenever the parent lacks this section, this list is built from an empty object.
        private val items: List<GenericUserListItem> = o.list("items") { GenericUserListItem(it) }

        fun items(): List<GenericUserListItem> = items
    }

    /**
     * A missing section is replaced by an empty JSONObject, so each accessor below always returns
     * a ViewerList and callers need no null check.
     */
    private val storyViewers = ViewerList(o.objectOrNull("story_viewers") ?: JSONObject())
    private val storyViewerDetails = ViewerList(o.objectOrNull("story_viewer_details") ?: JSONObject())
    private val viewerEntries = ViewerList(o.objectOrNull("viewer_entries") ?: JSONObject())
    private val profileViewers = ViewerList(o.objectOrNull("profile_viewers") ?: JSONObject())

    fun storyViewers(): ViewerList = storyViewers
    fun storyViewerDetails(): ViewerList = storyViewerDetails
    fun viewerEntries(): ViewerList = viewerEntries
    fun profileViewers(): ViewerList = profileViewers
}
