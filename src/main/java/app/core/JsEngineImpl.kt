/*
 * Passes each bridge straight to the hosting WebView, so JS in its loaded page finds it under the
 * given name.
 */
package app.core

import android.annotation.SuppressLint
import android.webkit.WebView

/**
 * A [JsEngine] hosted by a [WebView]: the page loaded in it runs the SDK's JS.
 */
class JsEngineImpl(val webView: WebView) : JsEngine {

    @SuppressLint("JavascriptInterface")
    override fun addJavascriptInterface(bridge: Any, name: String) {
        webView.addJavascriptInterface(bridge, name)
    }
}
