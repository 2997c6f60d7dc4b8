/*
 * Registers itself with the JS engine when built and serves its VAST calls. Offers are decoded,
 * stored by id, sent back as a page event or removed; asset and image calls download a URL into
 * the disk cache. MRAID calls build a pooled web view on the main thread, start both timers, then
 * load the page. runBlocking makes each JS call wait for its suspend disk call.
 */
package app.cache.disk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.JavascriptInterface
import app.core.JsEngineImpl
import app.webcache.DefaultWebViewCustomEventHandler
import com.draratix.android.sdk.cache.DiskCache
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * The VAST bridge the SDK's JS engine is given, as `draraTixVast`: the offers and assets its JS
 * commits go to the [DiskCache], the MRAID offers it preloads into the [PreloadedWebViewPool].
 * JS calls it on its own thread; each call finishes its disk work before returning, and the
 * preloaded web views are made on the main thread.
 */
class VastController(
    private val context: Context,
    jsEngine: JsEngineImpl,
    private val diskCache: DiskCache,
    private val pool: PreloadedWebViewPool
) : VastJsInterface {

    /**
     * Sends custom events into the engine's web view; offer lookups are answered this way.
     */
    private val eventHandler = DefaultWebViewCustomEventHandler(jsEngine.webView)
    /**
     * Web views are built on the main thread, while JS calls arrive on another thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        // Registered in init, so the bridge exists as soon as the controller does.
        jsEngine.addJavascriptInterface(this, "draraTixVast")
    }

    @JavascriptInterface
    override fun resetVastCache(): Boolean = runBlocking { diskCache.clear() }

    /** Keeps the offer under its "id", with [advertiserUrls] added to it. */
    @JavascriptInterface
    override fun commitVastOffer(offerJsonBase64: String, advertiserUrls: String) {
        // The offer arrives as base64 JSON, and the advertiser URLs string is added as a field; an
        // offer with no "id" throws JSONException.
        val offer = JSONObject(String(Base64.decode(offerJsonBase64, Base64.DEFAULT)))
            .put("advertiserUrls", advertiserUrls)
        // Kept as the whole JSON text under the offer's id: {"id":"a1"} is stored under "a1".
        runBlocking { diskCache.putOffer(offer.getString("id"), offer.toString()) }
    }

    /** Answers with the page event `vastOfferRetrieved`, whose detail is the offer ("" if none). */
    @JavascriptInterface
    override fun retrieveVastOffer(offerId: String) = runBlocking {
        // An unknown id still sends the event, with an empty string as detail.
        eventHandler.sendCustomEvent("vastOfferRetrieved", diskCache.getOfferCache()[offerId]?.offerJson ?: "")
    }

    @JavascriptInterface
    override fun removeVastOffer(offerId: String) = runBlocking { diskCache.removeOffer(offerId) }

    @JavascriptInterface
    override fun cacheVastAssetForOffer(offerId: String, assetUrl: String, discardIfExists: Boolean) =
        cacheAsset(assetUrl, discardIfExists)

    /** Images are cached on disk like assets, [id] being their URL. */
    @JavascriptInterface
    override fun preloadPortraitImage(id: String, width: Int, height: Int, onlyCache: Boolean) =
        cacheAsset(id, false)

    @JavascriptInterface
    override fun preloadUIImage(
        id: String, width: Int, height: Int, pixelRatio: Float, onlyCache: Boolean, minWidth: Int, minHeight: Int
    ) = cacheAsset(id, false)

    /**
     * Preloads the MRAID page [data] for [baseUrl] into a web view of the pool. [campaignData] is
     * a JSON object naming the placement (`placementId`, `placementName`), the page-ready timeout
     * in milliseconds (`pageReadyTimeout`) and how long the ad may be held in seconds (`holdTime`).
     */
    @JavascriptInterface
    override fun onMraidOfferToPreload(baseUrl: String, data: String, auctionId: Long, campaignData: String) {
        // Parsed on the JS thread before posting, so malformed campaign JSON throws to the JS
        // caller, not on the main thread.
        val campaign = JSONObject(campaignData)
        mainHandler.post {
            val webView = MraidPreloadedWebView(
                context, campaign.getLong("placementId"), campaign.getString("placementName"), pool, pool.threadAssert
            )
            // The pool is also the removal listener, so a failed or expired view is taken out of
            // the pool it joins here.
            pool.webViews.add(webView)
            // Both timers start before the load, so a page that never reports ready still times
            // out.
            webView.mraidPreloadHandler.startPageReadyTimerForPreloadedMraid(campaign.getInt("pageReadyTimeout"))
            webView.mraidPreloadHandler.startHoldTimerForPreloadedMraid(campaign.getInt("holdTime"))
            webView.loadDataWithBaseURL(baseUrl, data, "text/html", "UTF-8", null)
        }
    }

    private fun cacheAsset(url: String, discardIfExists: Boolean) = runBlocking {
        // Downloads when asked to replace or when nothing is cached for the URL; otherwise the
        // cached copy stays. The stream is opened here and handed to putAsset.
        if (discardIfExists || diskCache.getAsset(url) == null) {
            diskCache.putAsset(url, URL(url).openStream())
        }
    }
}
