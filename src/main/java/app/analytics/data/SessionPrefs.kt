/*
 * Every property reads or writes the session_prefs file directly on each get or set, with no copy
 * kept in memory. Objects are stored as Gson JSON strings and parsed again on each read, and
 * writes use apply().
 */
package app.analytics.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.tech.analytics.InstafracApplication
import com.tech.analytics.managers.AppConfig
import com.tech.analytics.purchase.Purchase

/**
 * Answer of the backend's session call (POST <base>/session), kept in SessionPrefs.
 */
class SessionResponse(
    @SerializedName("user_id") val userId: String?,
    /** Epoch milliseconds after which the session is expired; 0 means it does not expire. */
    @SerializedName("expires_at") val expiresAt: Long,
    @SerializedName("terms_url") val termsUrl: String?,
    @SerializedName("privacy_policy_url") val privacyPolicyUrl: String?
)

/**
 * Stored session state: the backend address, the backend session, the app config, the signed-in
 * Instagram user's pk and the login/purchase flags. Everything lives in one SharedPreferences file.
 */
object SessionPrefs {
    /**
     * Used whenever no server address has been stored.
     */
    const val DEFAULT_SERVER_URL = "http://127.0.0.1:8080"

    private const val KEY_SERVER_URL = "server_url"
    private const val KEY_SESSION_RESPONSE = "session_response"
    private const val KEY_APP_CONFIG = "app_config"
    private const val KEY_USER_PK = "user_pk"
    private const val KEY_LOGIN_PENDING = "login_pending"
    internal const val KEY_IN_APP_PURCHASE_ID = "in_app_purchase_id"

    /**
     * Lets callers write SessionPrefs.instance; it is the object itself.
     */
    val instance: SessionPrefs get() = this

    internal val prefs: SharedPreferences
        get() = InstafracApplication.instance.getSharedPreferences("session_prefs", Context.MODE_PRIVATE)

    /** Base address of the app's backend, without a trailing slash. */
    var serverUrl: String
        get() = prefs.getString(KEY_SERVER_URL, null) ?: DEFAULT_SERVER_URL
        set(value) = prefs.edit().putString(KEY_SERVER_URL, value.trimEnd('/')).apply()

    /**
     * Null when nothing is stored; setting null writes a null string, which removes the key, so
     * the next read is null again.
     */
    var sessionResponse: SessionResponse?
        get() = prefs.getString(KEY_SESSION_RESPONSE, null)?.let { Gson().fromJson(it, SessionResponse::class.java) }
        set(value) = prefs.edit().putString(KEY_SESSION_RESPONSE, value?.let { Gson().toJson(it) }).apply()

    /**
     * Stored like sessionResponse: parsed again on each read, and null clears it.
     */
    var appConfig: AppConfig?
        get() = prefs.getString(KEY_APP_CONFIG, null)?.let { Gson().fromJson(it, AppConfig::class.java) }
        set(value) = prefs.edit().putString(KEY_APP_CONFIG, value?.let { Gson().toJson(it) }).apply()

    /** The pk of the Instagram account signed in to the app, or null before login. */
    fun getUserPk(): Long? = if (prefs.contains(KEY_USER_PK)) prefs.getLong(KEY_USER_PK, 0) else null

    /**
     * Null removes the key, so getUserPk returns null; a stored 0 still reads as 0, because
     * presence is checked, not value.
     */
    fun setUserPk(pk: Long?) {
        if (pk == null) prefs.edit().remove(KEY_USER_PK).apply() else prefs.edit().putLong(KEY_USER_PK, pk).apply()
    }

    /**
     * False until setLoginPending(true) is called.
     */
    fun isLoginPending(): Boolean = prefs.getBoolean(KEY_LOGIN_PENDING, false)

    fun setLoginPending(pending: Boolean) {
        prefs.edit().putBoolean(KEY_LOGIN_PENDING, pending).apply()
    }

    /** Keeps the SKU of a purchase made in the app until it is cleared with null. */
    fun setPurchase(purchase: Purchase?) {
        // A null purchase removes the key, so getInAppPurchaseId then returns null.
        prefs.edit().putString(KEY_IN_APP_PURCHASE_ID, purchase?.sku).apply()
    }
}
