/*
 * These are the story models. Each is read from its slice of the JSON, with trays and lists
 * holding ReelMediaItem and Reel models built from their entries. Fields set after parsing, isSeen
 * and reels, change only the Kotlin object, not the JSON that jsonData returns.
 */
package com.tech.analytics.models

import org.json.JSONArray
import org.json.JSONObject

/**
 * One story photo or video. timestamp is when it was posted (ms); an active one has not expired
 * yet. type is 1 for a photo and 2 for a video.
 * JSON: {"id": "...", "taken_at": 1600000000000, "active": true, "media_type": 1,
 * "title": "...", "image_url": "...", "video_url": "...", "viewer_count": 12}
 */
class ReelMediaItem(o: JSONObject) : InstagramDataModel(o) {

    constructor(json: String) : this(JSONObject(json))

    val id: String = o.optString("id")
    /**
     * The timestamp reads 0 when taken_at is absent.
     */
    val timestamp: Long = o.optLong("taken_at")
    val isActive: Boolean = o.optBoolean("active")
    /**
     * When media_type is absent the item counts as a photo (1).
     */
    val type: Int = o.optInt("media_type", 1)
    val title: String? = o.stringOrNull("title")
    val imageUrl: String? = o.stringOrNull("image_url")
    val videoUrl: String? = o.stringOrNull("video_url")
    val viewerCount: Int? = o.intOrNull("viewer_count")
}

/**
 * A row of story items, oldest first.
 * JSON: {"items": [ReelMediaItem, ...]}
 */
class ReelTray(o: JSONObject) : InstagramDataModel(o) {

    /**
     * The JSON is rebuilt by parsing each item's jsonData. The tray's own jsonData therefore lists
     * the same items in the same order, and a ReelTray built from it reads them back.
     */
    constructor(items: List<ReelMediaItem>) :
        this(JSONObject().put("items", JSONArray(items.map { JSONObject(it.jsonData) })))

    val items: List<ReelMediaItem> = o.list("items") { ReelMediaItem(it) }
}

/**
 * The stories of one user. seen is true (or a non-zero time) once every item has been watched.
 * JSON: {"id": "...", "seen": 0, "user": UserProfile, "latest_reel_media": 1600000000000,
 * "media_list": [ReelMediaItem, ...]}
 */
class Reel(o: JSONObject) : InstagramDataModel(o) {

    constructor(json: String) : this(JSONObject(json))

    val id: String = o.optString("id")
    /**
     * This is a var, so it can be changed after parsing, but jsonData still returns the seen value
     * that was read.
     */
    var isSeen: Boolean = readSeen(o.opt("seen"))
    val user: UserProfile? = o.objectOrNull("user")?.let { UserProfile(it) }
    val latestReelMedia: Long? = o.longOrNull("latest_reel_media")
    val items: List<ReelMediaItem> = o.list("media_list") { ReelMediaItem(it) }

    private companion object {
        /**
         * For example, true gives true, 1600000000 gives true, 0 gives false, "true" gives true,
         * "1" gives false, and null or absent gives false.
         */
        fun readSeen(value: Any?): Boolean = when (value) {
            is Boolean -> value
            is Number -> value.toLong() != 0L
            is String -> value == "true"
            else -> false
        }
    }
}

/**
 * The story tray: users with stories, in the order the tray shows them.
 * JSON: {"items": [Reel, ...]}
 */
class IncognitoReelsTray(o: JSONObject) : InstagramDataModel(o) {

    constructor(json: String) : this(JSONObject(json))

    /**
     * Replacing or editing this list does not change the tray's jsonData.
     */
    var reels: MutableList<Reel> = o.list("items") { Reel(it) }
}

/**
 * The signed-in user's own stories, if any are active. latest_reel_media is absent or null when
 * there is no active story.
 * JSON: {"latest_reel_media": 1600000000000, "reel": Reel}
 */
class ActiveReelModel(o: JSONObject) : InstagramDataModel(o) {

    constructor(json: String) : this(JSONObject(json))

    val latestReelMedia: Long? = o.longOrNull("latest_reel_media")
    /**
     * This is null when reel is absent or JSON null.
     */
    private val reel: Reel? = o.objectOrNull("reel")?.let { Reel(it) }

    fun getReel(): Reel? = reel
}

/**
 * The signed-in user's stories of the last days: all of them and the ones that are videos, got
 * likes or got replies.
 * JSON: {"reels": ReelTray, "video_reels": ReelTray, "liked_reels": ReelTray,
 * "replied_reels": ReelTray}
 */
class SelfReelMediaLists(o: JSONObject) : InstagramDataModel(o) {

    constructor(json: String) : this(JSONObject(json))

    /**
     * Each list is null when its key is absent, so an absent list and an empty tray can be told
     * apart.
     */
    private val reels: ReelTray? = o.objectOrNull("reels")?.let { ReelTray(it) }
    private val videoReels: ReelTray? = o.objectOrNull("video_reels")?.let { ReelTray(it) }
    private val likedReels: ReelTray? = o.objectOrNull("liked_reels")?.let { ReelTray(it) }
    private val repliedReels: ReelTray? = o.objectOrNull("replied_reels")?.let { ReelTray(it) }

    fun reels(): ReelTray? = reels
    fun videoReels(): ReelTray? = videoReels
    fun likedReels(): ReelTray? = likedReels
    fun repliedReels(): ReelTray? = repliedReels
}
