/*
 * The handler's load and hold timeouts call back into the view, and every failure or expiry goes
 * through discard. discard tells the removal listener, drops pending handler messages and destroys
 * the view. init registers the view as the handler's listener and adds the JS bridge before any
 * page is loaded.
 */
package app.cache.disk

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.utility.DraraTixLog

/**
 * A web view holding an MRAID ad that is loaded ahead of being shown. Its [MraidPreloadHandler]
 * times the load and the hold; the page reports through [PreloadedWebViewHolder] under the JS
 * name `draraTixPreload`. An ad that fails or expires is handed to the [RemovalListener].
 * Must be created on the main thread.
 */
@SuppressLint("ViewConstructor", "JavascriptInterface")
class MraidPreloadedWebView(
    context: Context,
    val placementId: Long,
    val placementName: String,
    private val removalListener: RemovalListener,
    threadAssert: ThreadAssert
) : WebView(context), MraidPreloadHandler.MraidHandlerListener {

    /**
     * The JS bridge posts its calls on this handler, so clearing its queue in discard also drops
     * bridge calls still waiting.
     */
    val mraidPreloadHandler = MraidPreloadHandler(threadAssert)

    /** Set once the page has said it is ready. */
    var pageReadyCalled = false

    init {
        mraidPreloadHandler.setMraidHandlerListener(this)
        addJavascriptInterface(PreloadedWebViewHolder(this), "draraTixPreload")
    }

    /**
     * Logs the reason, then discards the view.
     */
    fun onPreloadError(message: String) {
        DraraTixLog.e("Preloaded MRAID for $placementName failed: $message")
        discard()
    }

    override fun onLoadTimeout() {
        onPreloadError("page ready timed out for preloaded mraid")
    }

    override fun onHoldTimeout() {
        DraraTixLog.d("Preloaded MRAID for $placementName expired")
        discard()
    }

    private fun discard() {
        // The listener hears of the view first, while it is still alive; after that, pending
        // messages are dropped and the view is destroyed.
        removalListener.removePreloadedAd(this)
        mraidPreloadHandler.removeCallbacksAndMessages(null)
        destroy()
    }

    interface RemovalListener {
        fun removePreloadedAd(mraidPreloadedWebView: MraidPreloadedWebView)
    }
}
