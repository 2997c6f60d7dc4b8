/*
 * The count lives in AdidStore.prefs under one key. It reads 0 until first written, and writes are
 * applied without waiting.
 */
package com.tech.analytics.managers

import app.analytics.data.AdidStore

/**
 * Counts how often the special offer screen has been shown (the paywall shows it at most twice).
 */
object SpecialOfferManager {
    var shownCount: Int
        get() = AdidStore.prefs.getInt("special_offer_shown_count", 0)
        set(value) = AdidStore.prefs.edit().putInt("special_offer_shown_count", value).apply()
}
