/*
 * Appends a timestamped message to a logs table in the remote-log database; the table is created
 * on every call, so the insert never meets a missing table, and results and errors of both queries
 * are dropped.
 */
package app.analytics.attribution.logging

import app.query.bridge.Bridge
import app.query.bridge.QueryExecutor
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes log lines with their time into the remote-log database (Bridge.REMOTE_LOG_BRIDGE).
 */
object AppLogger {
    fun log(message: String) {
        QueryExecutor.runQuery(Bridge.REMOTE_LOG_BRIDGE,
            "CREATE TABLE IF NOT EXISTS logs (time INTEGER NOT NULL, message TEXT NOT NULL)", "") { _, _, _, _ -> }
        // Bound values go as a JSON array of typed entries in placeholder order: the time in
        // milliseconds first, then the message.
        val params = JSONArray()
            .put(JSONObject().put("type", "INTEGER").put("value", System.currentTimeMillis()))
            .put(JSONObject().put("type", "TEXT").put("value", message))
        QueryExecutor.runQuery(Bridge.REMOTE_LOG_BRIDGE,
            "INSERT INTO logs (time, message) VALUES (?, ?)", params.toString()) { _, _, _, _ -> }
    }
}
