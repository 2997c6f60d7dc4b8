/*
 * Reads one user record from a JSONObject, or from JSON text that the second constructor parses
 * first, into read-only properties that are all set once at construction.
 */
package com.tech.analytics.models

import org.json.JSONObject

/**
 * An Instagram user.
 * JSON: {"pk": 123, "username": "...", "full_name": "...", "profile_pic_url": "...",
 * "biography": "...", "follower_count": 10, "following_count": 20, "is_private": false}
 */
class UserProfile(o: JSONObject) : InstagramDataModel(o) {

    /**
     * Malformed text makes JSONObject throw JSONException before any property is read.
     */
    constructor(json: String) : this(JSONObject(json))

    /**
     * optLong gives 0 when pk is missing or not a number, so a missing id reads as 0.
     */
    val pk: Long = o.optLong("pk")
    val username: String? = o.stringOrNull("username")
    val fullName: String? = o.stringOrNull("full_name")
    val profilePicUrl: String? = o.stringOrNull("profile_pic_url")
    val biography: String? = o.stringOrNull("biography")
    val followerCount: Int? = o.intOrNull("follower_count")
    val followingCount: Int? = o.intOrNull("following_count")
    /**
     * optBoolean gives false when the key is missing, so an absent flag reads as not private.
     */
    val isPrivate: Boolean = o.optBoolean("is_private")
}
