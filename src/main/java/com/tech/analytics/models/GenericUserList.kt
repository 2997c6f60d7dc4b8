/*
 * These are the user-list models. Each one reads its own slice of a JSONObject through the
 * JsonReading helpers, and nested items are built as their own models over their part of the JSON.
 * Absent arrays become empty lists, except userProfiles in SuperFollowData, which stays null. That
 * difference lets callers tell data that was not sent from an empty list.
 */
package com.tech.analytics.models

import org.json.JSONObject

/**
 * A list of users with what the list says about each (analysis lists such as lost followers or
 * blockers, and viewer lists).
 * JSON: {"users": [GenericUserListItem, ...]}
 */
class GenericUserList(o: JSONObject) : InstagramDataModel(o) {

    constructor(json: String) : this(JSONObject(json))

    /**
     * Entries of the users array that are not objects are skipped rather than failing the parse.
     */
    val users: List<GenericUserListItem> = o.list("users") { GenericUserListItem(it) }
}

/**
 * One user of a list.
 * JSON: {"user": UserProfile, "count": 3, "timestamp": 1600000000000, "highlighted": true}
 * count is what the list counts for the user (likes, views), timestamp when the user entered the
 * list (ms), highlighted marks an entry that is new since the list was last seen.
 */
class GenericUserListItem(o: JSONObject) : InstagramDataModel(o) {

    val userProfile: UserProfile? = o.objectOrNull("user")?.let { UserProfile(it) }
    val count: Int? = o.intOrNull("count")
    val timestamp: Long? = o.longOrNull("timestamp")
    /**
     * optBoolean gives false when the key is absent, so entries are not highlighted unless the
     * JSON says so.
     */
    private val highlighted: Boolean = o.optBoolean("highlighted")

    fun isHighlighted(): Boolean = highlighted
}

/**
 * A short preview of a user list: the first users and how many there are in all.
 * JSON: {"users": [UserProfile, ...], "count": 12}
 */
class GenericUserListPreview(o: JSONObject) : InstagramDataModel(o) {

    constructor(jsonData: String) : this(JSONObject(jsonData))

    val users: List<UserProfile> = o.list("users") { UserProfile(it) }
    /**
     * This must stay below users, because Kotlin runs property initializers in order. For example,
     * {"users": [a, b]} with no count gives count 2.
     */
    val count: Int = o.optInt("count", users.size)
}

/**
 * The super-follow slots of the account: who is super followed, who else can be, and how many
 * slots there are and are left.
 * JSON: {"total_count": 10, "remaining_count": 7, "super_followed": GenericUserList,
 * "user_profiles": [UserProfile, ...]}
 */
class SuperFollowData(o: JSONObject) : InstagramDataModel(o) {

    constructor(json: String) : this(JSONObject(json))

    val totalCount: Int? = o.intOrNull("total_count")
    val remainingCount: Int? = o.intOrNull("remaining_count")
    /**
     * An absent or null super_followed gives a GenericUserList over an empty object, whose users
     * list is empty, so superFollowed is never null.
     */
    val superFollowed: GenericUserList = GenericUserList(o.objectOrNull("super_followed") ?: JSONObject())
    /**
     * This is null when the key is absent, unlike superFollowed, which always exists.
     */
    val userProfiles: List<UserProfile>? = o.listOrNull("user_profiles") { UserProfile(it) }
}

/**
 * Result of a user search.
 * JSON: {"users": [SearchUserProfile, ...]}
 */
class SearchUserList(o: JSONObject) : InstagramDataModel(o) {

    constructor(json: String) : this(JSONObject(json))

    val users: List<SearchUserProfile> = o.list("users") { SearchUserProfile(it) }
}

/**
 * A user found by search, with the user's active story when there is one.
 * JSON: UserProfile fields plus "story": Reel (absent or null without a story)
 */
class SearchUserProfile(o: JSONObject) : InstagramDataModel(o) {

    /**
     * pk reads 0 when absent.
     */
    val pk: Long = o.optLong("pk")
    val username: String? = o.stringOrNull("username")
    val fullName: String? = o.stringOrNull("full_name")
    val profilePicUrl: String? = o.stringOrNull("profile_pic_url")
    /**
     * The story is kept as a raw JSONObject and is not parsed into a Reel here.
     */
    val story: JSONObject? = o.objectOrNull("story")
}
