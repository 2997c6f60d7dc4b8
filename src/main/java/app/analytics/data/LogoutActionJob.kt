/*
 * Asks JsEngine to log out and reports a success flag to the callback stored under
 * holder.callbackKey in DataManager.logoutCallbacks. That entry is then removed.
 */
package app.analytics.data

import app.jsengine.JsEngine
import app.jsengine.UserActionType
import org.json.JSONObject

class LogoutActionJob(private val holder: LogoutActionHolder) {
    fun execute() {
        JsEngine.instance.userAction(UserActionType.logout, null) { result, _ ->
            result?.let {
                val json = JSONObject(it)
                // optBoolean gives false when the key is missing or not a boolean:
                // {"success":true} reports true, {} reports false.
                app.analytics.data.DataManager.instance.logoutCallbacks[holder.callbackKey]?.invoke(json.optBoolean("success"))
            } ?: app.analytics.data.DataManager.instance.logoutCallbacks[holder.callbackKey]?.invoke(false)
            // the callback is used only once
            app.analytics.data.DataManager.instance.logoutCallbacks[holder.callbackKey] = null
            app.analytics.data.DataManager.instance.logoutCallbacks.remove(holder.callbackKey)
        }
    }
}
