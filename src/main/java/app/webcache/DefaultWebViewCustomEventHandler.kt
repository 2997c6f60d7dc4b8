/*
 * Delivers a named custom event and its detail string to the wrapped WebView.
 */
package app.webcache

import android.webkit.WebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DefaultWebViewCustomEventHandler(val webView: WebView) :
    CustomEventHandler {

    override suspend fun sendCustomEvent(event: String, detail: String) {
        // A WebView must only be touched on the main thread.
        withContext(Dispatchers.Main) {
            sendCustomEventToWebView(webView, event, detail)
        }
    }
}
