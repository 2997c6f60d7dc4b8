/*
 * These are the post and deleted-content models. Each reads its slice of the JSON, and nested
 * posts, media, comments and owners are built as their own models. A UserMediaFeed carries either
 * posts or a block reason, and callers tell them apart by blockReason being null.
 */
package com.tech.analytics.models

import org.json.JSONObject

/**
 * A post: its media (one entry, or several for an album), caption, counts and owner.
 * JSON: {"id": "...", "media": [MediaItem, ...], "caption": "...", "like_count": 5,
 * "comment_count": 1, "owner": UserProfile, "taken_at": 1600000000000}
 */
class MediaList(o: JSONObject) : InstagramDataModel(o) {

    constructor(json: String) : this(JSONObject(json))

    val id: String? = o.stringOrNull("id")
    /**
     * This is never null: an absent media array gives an empty list.
     */
    val media: List<MediaItem> = o.list("media") { MediaItem(it) }
    val caption: String? = o.stringOrNull("caption")
    val likeCount: Int? = o.intOrNull("like_count")
    val commentCount: Int? = o.intOrNull("comment_count")
    val owner: UserProfile? = o.objectOrNull("owner")?.let { UserProfile(it) }
    val takenAt: Long? = o.longOrNull("taken_at")
}

/**
 * One photo or video of a post. mediaType is 1 for a photo and 2 for a video; a video also has
 * its picture in image.
 * JSON: {"media_type": 1, "image": {"url": "..."}, "video": {"url": "..."}}
 */
class MediaItem(o: JSONObject) : InstagramDataModel(o) {

    /**
     * When media_type is absent the item counts as a photo (1).
     */
    val mediaType: Int = o.optInt("media_type", 1)
    /**
     * An absent image gives a MediaResource with a null url, so image itself is never null.
     */
    val image: MediaResource = MediaResource(o.objectOrNull("image") ?: JSONObject())
    /**
     * This is null when there is no video object, as for photos.
     */
    val video: MediaResource? = o.objectOrNull("video")?.let { MediaResource(it) }

    /** JSON: {"url": "..."} */
    class MediaResource(o: JSONObject) {
        val url: String? = o.stringOrNull("url")
    }
}

/** JSON: {"text": "..."} */
class Comment(o: JSONObject) : InstagramDataModel(o) {
    val text: String? = o.stringOrNull("text")
}

/**
 * Posts of a user sorted by likes, or why they cannot be had.
 * JSON: {"media_items": [MediaList, ...], "block_reason": "blockedYou"} (block_reason absent
 * when the posts could be read)
 */
class UserMediaFeed(o: JSONObject) : InstagramDataModel(o) {

    constructor(json: String) : this(JSONObject(json))

    /**
     * This is null when media_items is absent, which is distinct from an empty list.
     */
    val mediaItems: List<MediaList>? = o.listOrNull("media_items") { MediaList(it) }
    /**
     * A block_reason that no constant names gives null, the same as an absent one.
     */
    val blockReason: ProfileBlockReason? = ProfileBlockReason.from(o.stringOrNull("block_reason"))
}

/** Why a profile's content cannot be shown. */
enum class ProfileBlockReason {
    blockedByYou,
    blockedYou,
    deactivated,
    privateText;

    companion object {
        /**
         * The match is an exact name comparison, so null or unknown text gives null.
         */
        fun from(value: String?): ProfileBlockReason? = values().firstOrNull { it.name == value }
    }
}

/**
 * Likes, comments or tags that users took back.
 * JSON: {"items": [DeletedContentItem, ...]}
 */
class DeletedContentSource(o: JSONObject) : InstagramDataModel(o) {

    constructor(json: String) : this(JSONObject(json))

    val items: List<DeletedContentItem> = o.list("items") { DeletedContentItem(it) }
}

/**
 * One deleted like, comment or tag: who, on which post, and when (ms).
 * JSON: {"type": "like" | "comment" | "tag", "user": UserProfile, "media": MediaList,
 * "comment": Comment, "timestamp": 1600000000000}
 */
class DeletedContentItem(o: JSONObject) : InstagramDataModel(o) {

    /**
     * The raw type text is kept as it is and is not turned into an enum.
     */
    val type: String? = o.stringOrNull("type")
    val user: UserProfile? = o.objectOrNull("user")?.let { UserProfile(it) }
    val media: MediaList? = o.objectOrNull("media")?.let { MediaList(it) }
    val comment: Comment? = o.objectOrNull("comment")?.let { Comment(it) }
    val timestamp: Long? = o.longOrNull("timestamp")
}
