/*
 * These helpers are what every model reads through. The list readers keep only the object entries
 * of an array, and stringList reads arrays of text.
 */
package com.tech.analytics.models

import org.json.JSONArray
import org.json.JSONObject

// Reading helpers for the models: a key that is absent or JSON null reads as null.

internal fun JSONObject.stringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key) else null

/**
 * A present value that is not a number still passes the check, and optLong then gives 0. For
 * example, {"timestamp": "x"} reads as 0, not null. intOrNull and doubleOrNull follow the same
 * pattern.
 */
internal fun JSONObject.longOrNull(key: String): Long? =
    if (has(key) && !isNull(key)) optLong(key) else null

internal fun JSONObject.intOrNull(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key) else null

internal fun JSONObject.doubleOrNull(key: String): Double? =
    if (has(key) && !isNull(key)) optDouble(key) else null

/**
 * A present value that is not an object, such as an array, makes optJSONObject return null.
 */
internal fun JSONObject.objectOrNull(key: String): JSONObject? =
    if (has(key) && !isNull(key)) optJSONObject(key) else null

/** The objects of the array under [key], each mapped; null when the key is absent. */
internal fun <T> JSONObject.listOrNull(key: String, map: (JSONObject) -> T): MutableList<T>? {
    // A present value that is not an array also gives null here. For example, {"users": {}} reads
    // as null.
    val array: JSONArray = (if (has(key) && !isNull(key)) optJSONArray(key) else null) ?: return null
    val list = ArrayList<T>(array.length())
    for (i in 0 until array.length()) {
        // Entries that are not objects are skipped. For example, [{"a":1}, 5, null] gives a
        // one-element list.
        array.optJSONObject(i)?.let { list.add(map(it)) }
    }
    return list
}

/** Like [listOrNull], but an absent array reads as an empty list. */
internal fun <T> JSONObject.list(key: String, map: (JSONObject) -> T): MutableList<T> =
    listOrNull(key, map) ?: ArrayList()

/**
 * An absent or JSON-null key gives an empty list. Null entries are skipped, and other values are
 * turned into their text.
 */
internal fun JSONObject.stringList(key: String): MutableList<String> {
    val array = optJSONArray(key) ?: return ArrayList()
    val list = ArrayList<String>(array.length())
    for (i in 0 until array.length()) {
        if (!array.isNull(i)) list.add(array.optString(i))
    }
    return list
}
