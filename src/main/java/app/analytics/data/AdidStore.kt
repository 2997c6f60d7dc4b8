package app.analytics.data

import android.content.Context
import android.content.SharedPreferences
import com.tech.analytics.InstafracApplication
import java.util.UUID

/**
 * Stored identifiers and small UI flags: the Adjust adid, the engagement indicator flag and, in
 * SubscriptionStore, the installation id, the paywall product ids and profile pictures and the
 * in-app purchase id.
 */
object AdidStore {
    internal val prefs: SharedPreferences
        get() = InstafracApplication.instance.getSharedPreferences("app_store", Context.MODE_PRIVATE)

    fun saveAdid(adid: String?) {
        prefs.edit().putString("adid", adid).apply()
    }

    fun isEngagementIndicatorVisible(): Boolean = prefs.getBoolean("engagement_indicator_visible", true)

    fun setEngagementIndicatorVisible(visible: Boolean) {
        prefs.edit().putBoolean("engagement_indicator_visible", visible).apply()
    }

    object SubscriptionStore {
        internal const val KEY_PROFILE_PICS = "profile_pics"
        private const val KEY_PRODUCT_IDS = "product_ids"

        /** A random id made on first use and kept for the life of the installation. */
        @Synchronized
        fun getInstallationId(): String {
            prefs.getString("installation_id", null)?.let { return it }
            val id = UUID.randomUUID().toString()
            prefs.edit().putString("installation_id", id).apply()
            return id
        }

        fun saveProductIds(productIds: List<String>) {
            prefs.edit().putString(KEY_PRODUCT_IDS, productIds.joinToString("\n")).apply()
        }

        fun getProductIds(): List<String>? =
            prefs.getString(KEY_PRODUCT_IDS, null)?.split("\n")?.filter { it.isNotEmpty() }

        fun clearProductIds() {
            prefs.edit().remove(KEY_PRODUCT_IDS).apply()
        }

        fun storeProfilePics(profilePics: ArrayList<String>) {
            prefs.edit().putString(KEY_PROFILE_PICS, profilePics.joinToString("\n")).apply()
        }

        fun getInAppPurchaseId(): String? =
            SessionPrefs.prefs.getString(SessionPrefs.KEY_IN_APP_PURCHASE_ID, null)
    }
}
