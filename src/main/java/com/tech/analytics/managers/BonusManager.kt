/*
 * Backs each counter and flag with a key in AdidStore.prefs, writing through apply, which updates
 * the in-memory values at once so a read right after a write sees it.
 */
package com.tech.analytics.managers

import app.analytics.data.AdidStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Usage counters and flags: the number of days the app was used (for the rating prompt), whether
 * the rating was clicked, an account still being added, and the incognito story choice.
 */
object BonusManager {
    /** Id of an account whose adding did not finish; MainActivity then asks to return to it. */
    var pendingAccountId: String?
        get() = AdidStore.prefs.getString("pending_account_id", null)
        set(value) = AdidStore.prefs.edit().putString("pending_account_id", value).apply()

    var didClickRate: Boolean
        get() = AdidStore.prefs.getBoolean("did_click_rate", false)
        set(value) = AdidStore.prefs.edit().putBoolean("did_click_rate", value).apply()

    /** Days on which the app was used, today included (today is counted on the first read). */
    val dayCounter: Int
        /**
         * Synchronized, so two reads at the start of a new day cannot both see the old day and
         * count it twice.
         */
        @Synchronized get() {
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            val prefs = AdidStore.prefs
            var count = prefs.getInt("day_counter", 0)
            // Counts distinct days, not consecutive ones, so a week-long gap still adds just one.
            // Formatting yyyy-MM-dd in Locale.US keeps the stored day text the same whatever the
            // device language.
            if (prefs.getString("day_counter_last_day", null) != today) {
                count++
                prefs.edit().putInt("day_counter", count).putString("day_counter_last_day", today).apply()
            }
            return count
        }

    fun setIncognitoStoryEnabled(enabled: Boolean) {
        AdidStore.prefs.edit().putBoolean("incognito_story_enabled", enabled).apply()
    }
}
