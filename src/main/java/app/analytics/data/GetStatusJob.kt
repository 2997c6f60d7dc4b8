/*
 * Asks JsEngine for the user's status. It hands holder.callback either UserSettings built from the
 * result string or an ApiError parsed from the error JSON.
 */
package app.analytics.data

import com.tech.analytics.api.ApiError
import app.models.UserSettings
import app.jsengine.JsEngine
import app.jsengine.UserActionType
import com.google.gson.Gson

class GetStatusJob(private val holder: GetStatusHolder) {
    fun execute() {
        JsEngine.instance.userAction(UserActionType.getStatus, null) { result, error ->
            result?.let {
                holder.callback.invoke(UserSettings(it), null)
            } ?: error?.let {
                holder.callback.invoke(null, Gson().fromJson(it, ApiError::class.java))
            }
        }
    }
}
