/*
 * Fetches data models through JsEngine requests, one per identifier and parameter pair, and
 * gathers the answers into a single ordered callback. loadModel parses each answer with
 * InstagramDataModel.fromJson and, on success, saves the raw JSON to a SQLite table through
 * QueryExecutor. When parsing fails or no answer came, it falls back to the saved JSON. The POST
 * helpers and saveSuperFollowUsers share answer, which turns a response into a parsed value or an
 * ApiError. logout registers its callback in DataManager before starting LogoutActionJob.
 */
package com.tech.analytics.data

import app.analytics.data.DataManager
import app.analytics.data.LogoutActionHolder
import app.analytics.data.LogoutActionJob
import app.jsengine.JsEngine
import app.jsengine.UserActionType
import app.jsengine.model.AnalyticsSettings
import app.query.bridge.Bridge
import app.query.bridge.QueryExecutor
import com.google.gson.Gson
import com.tech.analytics.api.ApiError
import com.tech.analytics.models.SubscriptionPurchaseRequest
import com.tech.analytics.models.SuperFollowData
import com.tech.analytics.models.VerificationRequest
import com.tech.analytics.models.VerificationResponse
import com.tech.analytics.models.CachedInstagramModel
import com.tech.analytics.models.DataRequests
import com.tech.analytics.models.InstagramDataModel
import com.tech.analytics.models.InstagramResourceIdentifier
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * Loads models from the backend (GET <base>/model/<identifier>?param=...). The last good JSON of
 * each identifier and parameter is kept in the analytics database; when the backend fails, that
 * JSON comes back as a CachedInstagramModel (an empty JSON object when nothing was kept).
 * Callbacks run on a network thread.
 */
object ModelLoader {
    /**
     * Rows are keyed by identifier label and parameter, one row per pair.
     */
    private const val CACHE_TABLE = "model_cache"

    fun load(identifiers: List<InstagramResourceIdentifier>, callback: (List<Triple<InstagramResourceIdentifier, String?, InstagramDataModel>>) -> Unit) {
        // For identifiers without a parameter, each becomes a key with a null param.
        load(identifiers.map { DataRequests.key(it, null) }, callback)
    }

    /** One triple (identifier, parameter, model) per key, in the order of the keys. */
    @JvmName("loadKeys")
    fun load(keys: List<DataRequests.Key>, callback: (List<Triple<InstagramResourceIdentifier, String?, InstagramDataModel>>) -> Unit) {
        // An empty key list answers at once, because no request would ever count the counter down
        // to zero.
        if (keys.isEmpty()) {
            callback(emptyList())
            return
        }
        // Each answer is written to the slot of its key, so the results keep key order however the
        // requests finish.
        val results = arrayOfNulls<Triple<InstagramResourceIdentifier, String?, InstagramDataModel>>(keys.size)
        // Requests finish in any order, and the one that brings the count to zero sends the
        // callback, so it runs exactly once. With three keys the count goes 3, 2, 1, 0, and the
        // third answer to arrive sends all three.
        val remaining = AtomicInteger(keys.size)
        keys.forEachIndexed { index, key ->
            loadModel(key) { model ->
                results[index] = Triple(key.identifier, key.param, model)
                if (remaining.decrementAndGet() == 0) {
                    // Every slot is set by now, so filterNotNull only changes the type; the list
                    // has one entry per key.
                    callback(results.filterNotNull())
                }
            }
        }
    }

    private fun loadModel(key: DataRequests.Key, done: (InstagramDataModel) -> Unit) {
        var path = "/model/" + key.identifier.label
        if (key.param != null) {
            // The parameter is form-encoded, so a param like "a b&c" becomes a+b%26c and cannot
            // break the query string.
            path += "?param=" + URLEncoder.encode(key.param, "UTF-8")
        }
        // The error argument is ignored; a missing or unparsable result is handled the same way as
        // a failed request.
        JsEngine.instance.request("GET", path, null) { result, _ ->
            val model = try {
                result?.let { InstagramDataModel.fromJson(key.identifier, it) }
            } catch (e: Exception) {
                null
            }
            if (model != null) {
                // result is non-null here because a model was parsed from it. Only a successfully
                // parsed answer replaces the kept JSON.
                saveToCache(key, result!!)
                done(model)
            } else {
                // This fallback always yields a model: the kept JSON, or "{}" when this key was
                // never saved.
                done(CachedInstagramModel(key.identifier, readFromCache(key) ?: "{}"))
            }
        }
    }

    private fun createCacheTable() {
        // param is NOT NULL and part of the primary key, so saveToCache and readFromCache store
        // and look up a null parameter as an empty string.
        QueryExecutor.runQuery(Bridge.DATABASE_BRIDGE,
            "CREATE TABLE IF NOT EXISTS $CACHE_TABLE (identifier TEXT NOT NULL, param TEXT NOT NULL, json TEXT NOT NULL, PRIMARY KEY (identifier, param))",
            "") { _, _, _, _ -> }
    }

    private fun saveToCache(key: DataRequests.Key, json: String) {
        createCacheTable()
        // INSERT OR REPLACE overwrites the row with the same identifier and parameter, so only the
        // newest good answer is kept.
        QueryExecutor.runQuery(Bridge.DATABASE_BRIDGE,
            "INSERT OR REPLACE INTO $CACHE_TABLE (identifier, param, json) VALUES (?, ?, ?)",
            textParams(key.identifier.label, key.param ?: "", json)) { _, _, _, _ -> }
    }

    private fun readFromCache(key: DataRequests.Key): String? {
        var json: String? = null
        createCacheTable()
        // Takes the first column of the first row; a missing row or a non-text value leaves json
        // null.
        QueryExecutor.runQuery(Bridge.DATABASE_BRIDGE,
            "SELECT json FROM $CACHE_TABLE WHERE identifier = ? AND param = ?",
            textParams(key.identifier.label, key.param ?: "")) { rows, _, _, _ ->
            json = rows?.firstOrNull()?.firstOrNull() as? String
        }
        return json
    }

    /** The JSON parameter list QueryExecutor binds: [{"type":"TEXT","value":...}, ...]. */
    private fun textParams(vararg values: String): String {
        // textParams("a", "b") gives [{"type":"TEXT","value":"a"},{"type":"TEXT","value":"b"}],
        // one entry per ? in the statement, in order.
        val array = JSONArray()
        values.forEach { array.put(JSONObject().put("type", "TEXT").put("value", it)) }
        return array.toString()
    }

    /** Sends a purchase to restore to the backend for verification (POST <base>/purchase/verify). */
    fun verifyPurchase(request: VerificationRequest, callback: (VerificationResponse?, ApiError?) -> Unit) {
        post("/purchase/verify", Gson().toJson(request), VerificationResponse::class.java, callback)
    }

    /**
     * Sends a purchase made on a paywall to the backend (POST <base>/purchase/subscription); the
     * backend answers the account's analytics settings.
     */
    fun sendRequest(request: SubscriptionPurchaseRequest, callback: (AnalyticsSettings?, ApiError?) -> Unit) {
        post("/purchase/subscription", Gson().toJson(request), AnalyticsSettings::class.java, callback)
    }

    private fun <T> post(path: String, body: String, type: Class<T>, callback: (T?, ApiError?) -> Unit) {
        // The error string is passed on to answer, which uses it only when the result cannot be
        // parsed.
        JsEngine.instance.request("POST", path, body) { result, error ->
            answer(result, error, { Gson().fromJson(it, type) }, callback)
        }
    }

    /** Hands the parsed result on, or else the ApiError of the failure. */
    private fun <T> answer(result: String?, error: String?, parse: (String) -> T, callback: (T?, ApiError?) -> Unit) {
        // A parse exception is treated like an empty answer, so the caller gets an ApiError
        // instead of a crash.
        val parsed = try {
            result?.let(parse)
        } catch (e: Exception) {
            null
        }
        if (parsed != null) {
            callback(parsed, null)
        } else {
            val apiError = try {
                error?.let { Gson().fromJson(it, ApiError::class.java) }
            } catch (e: Exception) {
                null
            }
            // When the error is missing or is not ApiError JSON, the raw result text becomes the
            // message; with both result and error null, the ApiError has a null message.
            callback(null, apiError ?: ApiError(result))
        }
    }

    /**
     * Sends the users chosen for super follow (POST <base>/action/superFollowUsers
     * {"user_pks": [...]}); the backend answers the new superFollowUsers model.
     */
    fun saveSuperFollowUsers(userPks: List<Long>, callback: (SuperFollowData?, ApiError?) -> Unit) {
        // userPks [1, 2] gives the body {"user_pks":[1,2]}.
        val body = JSONObject().put("user_pks", JSONArray(userPks)).toString()
        JsEngine.instance.userAction(UserActionType.superFollowUsers, body) { result, error ->
            answer(result, error, { SuperFollowData(it) }, callback)
        }
    }

    /** Logs the user out on the backend; the callback gets whether it succeeded. */
    fun logout(callback: (Boolean) -> Unit) {
        // Each call gets a fresh random key, so overlapping logouts each find their own callback
        // in logoutCallbacks.
        val key = UUID.randomUUID().toString()
        DataManager.instance.logoutCallbacks[key] = callback
        LogoutActionJob(LogoutActionHolder(key)).execute()
    }
}
