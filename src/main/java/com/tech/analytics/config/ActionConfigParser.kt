/*
 * Turns a queued action's JSON script into a jsActionRequiredConfig, returning null instead of
 * throwing when the text is malformed or has the wrong shape.
 */
package com.tech.analytics.config

import com.google.gson.Gson
import com.tech.analytics.config.models.jsActionRequiredConfig

/**
 * Parses a queued action's script (its JSON config); null when it is not a valid config.
 */
object ActionConfigParser {
    fun parse(script: String): jsActionRequiredConfig? = try {
        Gson().fromJson(script, jsActionRequiredConfig::class.java)
    } catch (e: Exception) {
        null
    }
}
