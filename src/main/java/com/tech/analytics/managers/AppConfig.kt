/*
 * Gson model of the backend config. The two link getters turn a missing URL into an empty string,
 * so callers never get null from them.
 */
package com.tech.analytics.managers

import com.google.gson.annotations.SerializedName
import com.tech.analytics.models.NativeUpdateConfig

/**
 * The app config served at GET <base>/config.
 */
class AppConfig(
    /** Seconds between two subscription status updates. */
    @SerializedName("update_interval") val updateInterval: Int?,
    @SerializedName("native_update") val nativeUpdate: NativeUpdateConfig?,
    @SerializedName("terms_of_use_url") private val termsOfUseUrl: String?,
    @SerializedName("privacy_policy_url") private val privacyPolicyUrl: String?
) {
    fun termsOfUseUrl(): String = termsOfUseUrl ?: ""

    fun privacyPolicyUrl(): String = privacyPolicyUrl ?: ""
}
