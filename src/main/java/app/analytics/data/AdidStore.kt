/*
 * All values share one SharedPreferences file, fetched again on every access through the
 * application instance, and every write uses apply(). Lists of URLs are kept as one newline-joined
 * string and split again when read.
 */
package app.analytics.data

import android.content.Context
import android.content.SharedPreferences
import com.tech.analytics.InstafracApplication
import java.util.UUID

/**
 * Stored identifiers and small UI flags: the Adjust adid, the engagement indicator flag and, in
 * SubscriptionStore, the installation id, the paywall slider's pictures, the super-follow tab's
 * profile pictures and the in-app purchase id.
 */
object AdidStore {
    internal val prefs: SharedPreferences
        get() = InstafracApplication.instance.getSharedPreferences("app_store", Context.MODE_PRIVATE)

    fun saveAdid(adid: String?) {
        prefs.edit().putString("adid", adid).apply()
    }

    /**
     * Defaults to true until false is stored.
     */
    fun isEngagementIndicatorVisible(): Boolean = prefs.getBoolean("engagement_indicator_visible", true)

    fun setEngagementIndicatorVisible(visible: Boolean) {
        prefs.edit().putBoolean("engagement_indicator_visible", visible).apply()
    }

    object SubscriptionStore {
        internal const val KEY_PROFILE_PICS = "profile_pics"
        private const val KEY_SLIDER_PICTURE_URLS = "product_ids"

        /** A random id made on first use and kept for the life of the installation. */
        @Synchronized
        fun getInstallationId(): String {
            // The first call stores a new UUID and later calls return it; @Synchronized keeps two
            // first calls from each making a different id.
            prefs.getString("installation_id", null)?.let { return it }
            val id = UUID.randomUUID().toString()
            prefs.edit().putString("installation_id", id).apply()
            return id
        }

        fun saveSliderPictureUrls(pictureUrls: List<String>) {
            // Joined with newlines, so [a, b] is stored as "a\nb".
            prefs.edit().putString(KEY_SLIDER_PICTURE_URLS, pictureUrls.joinToString("\n")).apply()
        }

        /**
         * Null when nothing is saved or after clearing; blank parts are dropped, so a saved empty
         * list reads back as empty, not as one empty string.
         */
        fun getSliderPictureUrls(): List<String>? =
            prefs.getString(KEY_SLIDER_PICTURE_URLS, null)?.split("\n")?.filter { it.isNotEmpty() }

        fun clearSliderPictureUrls() {
            prefs.edit().remove(KEY_SLIDER_PICTURE_URLS).apply()
        }

        fun storeProfilePics(profilePics: ArrayList<String>) {
            prefs.edit().putString(KEY_PROFILE_PICS, profilePics.joinToString("\n")).apply()
        }

        /**
         * Read from SessionPrefs' file, where setPurchase writes the SKU, not from app_store.
         */
        fun getInAppPurchaseId(): String? =
            SessionPrefs.prefs.getString(SessionPrefs.KEY_IN_APP_PURCHASE_ID, null)
    }
}
