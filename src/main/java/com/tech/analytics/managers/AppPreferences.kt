/*
 * Reads and writes paywall values in AdidStore.prefs. profilePictureUrls splits the stored
 * newline-joined text, so "a\n\nb" gives [a, b] and a missing key gives null.
 */
package com.tech.analytics.managers

import app.analytics.data.AdidStore

/**
 * Paywall preferences: the SKU of the last verified subscription purchase and the profile
 * pictures stored by the super-follow tab (AdidStore.SubscriptionStore.storeProfilePics).
 */
object AppPreferences {
    var subscriptionSku: String?
        get() = AdidStore.prefs.getString("subscription_sku", null)
        set(value) = AdidStore.prefs.edit().putString("subscription_sku", value).apply()

    val profilePictureUrls: List<String>?
        get() = AdidStore.prefs.getString(AdidStore.SubscriptionStore.KEY_PROFILE_PICS, null)
            ?.split("\n")?.filter { it.isNotEmpty() }
}
