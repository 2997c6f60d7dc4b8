/*
 * Sends a follow request for holder.userId to JsEngine as JSON. The reply goes to the callback
 * stored under holder.callbackKey in DataManager.followCallbacks, as either a FollowResponse or an
 * ApiError, and that entry is then removed.
 */
package app.analytics.data

import com.tech.analytics.api.ApiError
import app.analytics.attribution.model.FollowResponse
import app.analytics.attribution.model.FollowRequest
import app.jsengine.JsEngine
import app.jsengine.UserActionType
import com.google.gson.Gson

class FollowActionJob(private val holder: FollowActionHolder) {
    fun execute() {
        val followRequest = FollowRequest(userId = holder.userId)
        JsEngine.instance.userAction(UserActionType.userFollow, Gson().toJson(followRequest)) { result, error ->
            if (result != null) {
                // A result wins over an error. The safe call skips the Gson parse when no callback
                // is registered for the key.
                app.analytics.data.DataManager.instance.followCallbacks[holder.callbackKey]?.invoke(Gson().fromJson(result, FollowResponse::class.java), null)
            } else if (error != null) {
                // The error is parsed even when no callback exists. If both result and error are
                // null, nothing is invoked, but the entry is still cleared.
                val apiError = Gson().fromJson(error, ApiError::class.java)
                app.analytics.data.DataManager.instance.followCallbacks[holder.callbackKey]?.invoke(null, apiError)
            }
            // the callback is used only once
            app.analytics.data.DataManager.instance.followCallbacks[holder.callbackKey] = null
            app.analytics.data.DataManager.instance.followCallbacks.remove(holder.callbackKey)
        }
    }
}
