/*
 * Runs under Robolectric on a main looper that moves forward only when idled, so each test idles
 * it before checking results. The tests check three things. First, the local-storage and VAST
 * bridges register as named JavaScript interfaces on the web view given to JsEngineImpl. Second, a
 * custom event is sent as a single evaluated script. Third, ads preloaded through the VAST bridge
 * enter the pool and leave it on error, load timeout or hold expiry.
 */
package app.cache.disk

import android.os.Looper
import android.webkit.WebView
import app.core.JsEngineImpl
import app.storage.LocalStorageController
import app.webcache.DefaultWebViewCustomEventHandler
import com.draratix.android.sdk.analytics.ClientErrorController
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.cache.DiskCache
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The SDK's JS bridges and the MRAID ads preloaded through them. */
@RunWith(RobolectricTestRunner::class)
class WebBridgeTest {
    private val context = RuntimeEnvironment.getApplication()
    private val webView = WebView(context)
    /**
     * One pool per test instance, so ads preloaded by the bridge can be looked up in it by
     * placement id.
     */
    private val pool = PreloadedWebViewPool(context, null, null, null, null, ThreadAssert(), 2)
    private val looper = shadowOf(Looper.getMainLooper())

    private fun vastBridge() =
        VastController(context, JsEngineImpl(webView), DiskCache(context, ClientErrorController("d")), pool)

    /**
     * The placement id, name and markup all come from one number: placement 1 is named "p1" and
     * loads "<html>ad 1</html>". The page-ready timeout is 5000 ms and the hold time is 60 s.
     */
    private fun VastController.preload(placementId: Long) = onMraidOfferToPreload(
        "https://ads.example/", "<html>ad $placementId</html>", 7L,
        """{"placementId":$placementId,"placementName":"p$placementId","pageReadyTimeout":5000,"holdTime":60}"""
    )

    private fun jsBridgeOf(ad: MraidPreloadedWebView) =
        shadowOf(ad).getJavascriptInterface("draraTixPreload") as PreloadedWebViewHolder

    @Test
    fun localStorageIsReachedFromJs() {
        val storage = LocalStorageController(context, JsEngineImpl(webView))
        assertSame(storage, shadowOf(webView).getJavascriptInterface("draraTixLocalStorage"))
        // An unset opt-out key reads as "false", while an unset consent key reads as null.
        assertEquals("false", storage.getItem("ad_id_opted_out"))
        assertNull(storage.getItem("consent"))
        storage.setItem("ad_id_opted_out", "true")
        assertEquals("true", context.getSharedPreferences("draratix_prefs_internal", 0).getString("ad_id_opted_out", null))
    }

    @Test
    fun customEventIsDispatchedInThePage() {
        val sending = CoroutineScope(Dispatchers.Unconfined).launch {
            // Unconfined starts the send on the test thread. Idling the looper afterwards lets any
            // step posted to the main looper finish before isCompleted is checked.
            DefaultWebViewCustomEventHandler(webView).sendCustomEvent("adClosed", "say \"bye\"")
        }
        looper.idle()
        assertTrue(sending.isCompleted)
        assertEquals(
            """window.dispatchEvent(new CustomEvent("adClosed", {detail: "say \"bye\""}));""",
            shadowOf(webView).lastEvaluatedJavascript
        )
    }

    @Test
    fun vastBridgePreloadsIntoThePool() {
        val vast = vastBridge()
        assertSame(vast, shadowOf(webView).getJavascriptInterface("draraTixVast"))
        vast.preload(1)
        looper.idle()
        val ad = pool.findByPlacementId(1)!!
        assertEquals("p1", ad.placementName)
        assertEquals("<html>ad 1</html>", shadowOf(ad).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun loadAndHoldTimersEndPreloadedAds() {
        val vast = vastBridge()
        (1L..3L).forEach { vast.preload(it) }
        looper.idle()
        val ready = pool.findByPlacementId(1)!!
        jsBridgeOf(ready).pageReady()
        // Placement 1 reports its page ready and placement 2 reports an error; placement 3 reports
        // nothing at all.
        jsBridgeOf(pool.findByPlacementId(2)!!).onError()
        looper.idle()
        assertTrue(ready.pageReadyCalled)
        assertNull(pool.findByPlacementId(2)) // the page's JS reported an error
        assertTrue(ready.mraidPreloadHandler.timeToPreloadedMraidAdExpirationInSeconds in 59..60)

        // Timeline: at 5 s, the never-ready placement 3 is dropped by its page-ready timeout. The
        // ready placement 1 is still held at 59 s and is gone at 60 s.
        looper.idleFor(5, SECONDS)
        assertNull(pool.findByPlacementId(3)) // never ready: load timeout
        looper.idleFor(54, SECONDS)
        assertSame(ready, pool.findByPlacementId(1)) // held 60 seconds
        looper.idleFor(1, SECONDS)
        assertNull(pool.findByPlacementId(1))
    }
}
