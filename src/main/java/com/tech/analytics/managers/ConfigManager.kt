/*
 * Each load call fetches the config and stores it only when it parses, so a failed or malformed
 * answer leaves the previously kept config in place for getConfig.
 */
package com.tech.analytics.managers

import app.analytics.data.SessionPrefs
import app.jsengine.JsEngine
import com.google.gson.Gson

/**
 * The app config: load() fetches it from the backend (GET <base>/config) and keeps it in
 * SessionPrefs.appConfig; getConfig() returns the kept one.
 */
object ConfigManager {
    fun getConfig(): AppConfig? = SessionPrefs.appConfig

    fun load() {
        JsEngine.instance.request("GET", "/config", null) { result, _ ->
            val config = try {
                result?.let { Gson().fromJson(it, AppConfig::class.java) }
            } catch (e: Exception) {
                null
            }
            if (config != null) {
                SessionPrefs.appConfig = config
            }
        }
    }
}
