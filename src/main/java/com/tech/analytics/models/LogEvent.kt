/*
 * These are the super-follow log models, nested as FollowLogStore, then items, then event, then
 * actor, target, media and comment. Each level is a model over its own slice of the JSON, built
 * through the JsonReading helpers.
 */
package com.tech.analytics.models

import org.json.JSONObject

/**
 * One thing a super-followed user did or had done to them: actor did [type] to target, at
 * [timestamp] (ms), on [media] (a post), with [comment] for comments.
 * JSON: {"type": "liked", "actor": UserProfile, "target": UserProfile, "timestamp": 1600000000000,
 * "media": MediaList, "comment": {"text": "..."}}
 */
class LogEvent(o: JSONObject) : InstagramDataModel(o) {

    enum class EventType {
        startedFollow,
        startedUnfollow,
        hasBeenFollowed,
        hasBeenUnfollowed,
        liked,
        commented,
        receivedLike,
        receivedComment
    }

    /**
     * Only an exact constant name matches. An absent or unknown type, such as "Liked", gives null.
     */
    val type: EventType? = o.stringOrNull("type")?.let { name -> EventType.values().firstOrNull { it.name == name } }
    /**
     * An absent actor or target gives a UserProfile over an empty object, so these two are never
     * null.
     */
    val actor: UserProfile = UserProfile(o.objectOrNull("actor") ?: JSONObject())
    val target: UserProfile = UserProfile(o.objectOrNull("target") ?: JSONObject())
    val timestamp: Long? = o.longOrNull("timestamp")
    val media: MediaList? = o.objectOrNull("media")?.let { MediaList(it) }
    val comment: Comment? = o.objectOrNull("comment")?.let { Comment(it) }
}

/** JSON: {"event": LogEvent} */
class SuperFollowEventListItem(o: JSONObject) : InstagramDataModel(o) {
    val event: LogEvent? = o.objectOrNull("event")?.let { LogEvent(it) }
}

/**
 * The super-follow event log, newest first.
 * JSON: {"items": [SuperFollowEventListItem, ...]}
 */
class FollowLogStore(o: JSONObject) : InstagramDataModel(o) {

    constructor(json: String) : this(JSONObject(json))

    /**
     * This is null when items is absent, and an empty list when the array is empty.
     */
    val items: MutableList<SuperFollowEventListItem>? = o.listOrNull("items") { SuperFollowEventListItem(it) }
}
