/*
 * Every backend request goes through one shared InstagramURLSession, and each reply becomes a
 * (result, error) callback pair in which exactly one side is non-null. userAction only maps an
 * action type to its path and sends "{}" when there is no payload. request then adds the JSON
 * content type and, when a backend session exists, the user id header.
 */
package app.jsengine

import app.analytics.data.SessionPrefs
import app.networking.session.InstagramURLSession
import app.networking.session.InstagramURLSessionOptions
import com.tech.analytics.session.AppSession
import org.json.JSONObject

/**
 * The app's link to its backend (the address is SessionPrefs.serverUrl). Requests and answers are
 * plain JSON over HTTP through InstagramURLSession:
 * - POST <base>/session            sign in this installation (AppSession.authenticate)
 * - POST <base>/action/<type>      a UserActionType action, body = the action's JSON payload
 * - GET  <base>/model/<identifier>[?param=...]   a model (ModelLoader)
 * - POST <base>/purchase/verify    purchase verification (ModelLoader.verifyPurchase)
 * - GET  <base>/config             the app config (ConfigManager)
 * - GET  <base>/actions            queued "action required" scripts (ApiListeningManager)
 * The backend session's user id goes in the X-User-Id header. A 2xx answer reaches the callback as
 * the result; anything else as the error, which is an ApiError JSON ({"message": ...}).
 */
class JsEngine private constructor() {
    private val session = InstagramURLSession()
    private val options = InstagramURLSessionOptions(null, "UTF-8")

    fun userAction(type: UserActionType, payload: String?, callback: (result: String?, error: String?) -> Unit) {
        request("POST", "/action/" + type.name, payload ?: "{}", callback)
    }

    fun request(method: String, path: String, body: String?, callback: (result: String?, error: String?) -> Unit) {
        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/json; charset=utf-8"
        AppSession.userId()?.let { headers["X-User-Id"] = it }
        session.executeRequest(SessionPrefs.serverUrl + path, method, headers, body, options) { response ->
            val status = response.statusCode
            // Success needs both no transport error and a 2xx status; a success with no body hands
            // back "" rather than null.
            if (response.errorCode == null && status != null && status in 200..299) {
                callback(response.data ?: "", null)
            } else {
                val data = response.data
                // A non-2xx body that looks like a JSON object is passed on unchanged as the
                // error; the only check is that its trimmed text starts with "{".
                if (response.errorCode == null && data != null && data.trim().startsWith("{")) {
                    callback(null, data)
                } else {
                    // Otherwise the error is wrapped as {"message": ...} from the transport
                    // message, else the raw body, else the status; for example a 502 with no body
                    // and no message gives {"message":"HTTP 502"}.
                    callback(null, JSONObject().put("message", response.errorMessage ?: data ?: ("HTTP " + status)).toString())
                }
            }
        }
    }

    companion object {
        /**
         * With the constructor private, this is the only instance, so all callers share one
         * session.
         */
        val instance = JsEngine()
    }
}
