/*
 * Keeps the signed-in session in memory and mirrors it in SessionPrefs. authenticate() posts the
 * installation id and, when the answer carries a user id, writes it to both places. load() and
 * checkSession() refresh memory from the stored copy, and endSession() clears both. hasUserId()
 * and userId() read only the in-memory copy, which stays null until one of those calls fills it.
 */
package com.tech.analytics.session

import app.analytics.data.AdidStore
import app.analytics.data.SessionPrefs
import app.analytics.data.SessionResponse
import app.jsengine.JsEngine
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.tech.analytics.InstafracApplication
import org.json.JSONObject
import java.util.Locale

/**
 * The app's session with its backend. authenticate() signs this installation in
 * (POST <base>/session) and the answer is kept in SessionPrefs; load() reads it back into memory.
 */
object AppSession {
    class SessionInfo {
        fun getLanguage(): String? = Locale.getDefault().language
    }

    val instance: AppSession get() = this

    val sessionInfo = SessionInfo()

    /** Set by ensureInitialized(). */
    lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Volatile, so a session written on one thread is seen by readers on any other.
     */
    @Volatile
    private var session: SessionResponse? = null

    /** A session whose expiry time has passed. A session without an expiry time never expires. */
    val isExpired: Boolean
        get() = session?.let { it.expiresAt > 0 && System.currentTimeMillis() >= it.expiresAt } ?: false

    fun ensureInitialized() {
        // Only the first call sets the instance; later calls keep it.
        if (!::firebaseAnalytics.isInitialized) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(InstafracApplication.instance)
        }
    }

    /** Reads the stored session. */
    fun load() {
        session = SessionPrefs.sessionResponse
    }

    fun hasUserId(): Boolean = !session?.userId.isNullOrEmpty()

    fun userId(): String? = session?.userId

    fun endSession() {
        SessionPrefs.sessionResponse = null
        session = null
    }

    /** Reads the stored session and ends it when it has expired. */
    fun checkSession() {
        load()
        // With expiresAt 0 nothing is ended. With expiresAt 1000, a clock at 1000 ms or later
        // clears both the stored and the in-memory session.
        if (isExpired) endSession()
    }

    /**
     * Signs this installation in with the backend. The callback gets true when the backend
     * answered with a user id, which is then stored as the session.
     */
    fun authenticate(callback: (wasLogin: Boolean) -> Unit) {
        val body = JSONObject().put("installation_id", AdidStore.SubscriptionStore.getInstallationId()).toString()
        // The second callback argument is ignored. A null result, text Gson cannot parse, or an
        // answer without a user id all end in callback(false) and leave the stored session as it
        // was.
        JsEngine.instance.request("POST", "/session", body) { result, _ ->
            val response = try {
                result?.let { Gson().fromJson(it, SessionResponse::class.java) }
            } catch (e: Exception) {
                null
            }
            if (response == null || response.userId.isNullOrEmpty()) {
                callback(false)
            } else {
                // Both copies are set before the callback runs, so the callback can already read
                // userId().
                SessionPrefs.sessionResponse = response
                session = response
                callback(true)
            }
        }
    }
}
