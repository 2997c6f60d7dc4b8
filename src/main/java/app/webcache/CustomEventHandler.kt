/*
 * Pairs a suspending interface for sending named events with a helper that sends one to a WebView
 * by running JavaScript.
 */
package app.webcache

import android.webkit.WebView
import org.json.JSONObject

/**
 * Sends native events to the SDK's web page as DOM custom events.
 */
interface CustomEventHandler {
    suspend fun sendCustomEvent(event: String, detail: String)
}

/**
 * Dispatches `new CustomEvent(event, {detail})` on the page's window; [detail] arrives as a string.
 * Must be called on the main thread.
 */
fun sendCustomEventToWebView(webView: WebView, event: String, detail: String) {
    // Both strings pass through JSONObject.quote, so quotes or backslashes in them become part of
    // JavaScript string literals instead of breaking the script. The script's result is ignored.
    webView.evaluateJavascript(
        "window.dispatchEvent(new CustomEvent(${JSONObject.quote(event)}, {detail: ${JSONObject.quote(detail)}}));",
        null
    )
}
