/*
 * Gson fills the fields by name, and versionCode is read from version_code. Because every
 * parameter has a default, Kotlin gives the class a no-argument constructor, so fields missing
 * from the JSON keep these defaults.
 */
package com.tech.analytics.models

import com.google.gson.annotations.SerializedName

/**
 * Whether the app asks the user to update to a newer version (part of the app config, parsed with
 * Gson): {"type": "optional", "version_code": 42, "url": "..."}. A forced update cannot be put off.
 */
class NativeUpdateConfig(
    val type: Type = Type.disabled,
    @SerializedName("version_code") val versionCode: Int = 0,
    val url: String? = null
) {
    enum class Type { disabled, optional, forced }
}
