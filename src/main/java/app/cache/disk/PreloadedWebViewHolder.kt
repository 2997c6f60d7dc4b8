/*
 * Hands the page's ready and error calls from the JS thread to the web view's handler as
 * runnables, so their work runs on the thread where the view and its timers live.
 */
package app.cache.disk

import android.webkit.JavascriptInterface

/**
 * The JS bridge of a [MraidPreloadedWebView]: the preloaded page calls it (from the web view's JS
 * thread), and it hands each call on to the main thread, where the web view and its timers live.
 */
class PreloadedWebViewHolder(@JvmField val outer: MraidPreloadedWebView) {

    @JavascriptInterface
    fun pageReady() {
        outer.mraidPreloadHandler.post(PageReadyRunnable(this))
    }

    @JavascriptInterface
    fun onError() {
        outer.mraidPreloadHandler.post(OnJsErrorRunnable(this))
    }
}
