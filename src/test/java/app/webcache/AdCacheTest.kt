/*
 * Checks the SDK's caches after SDK initialization. An offer committed through the VAST bridge,
 * together with its asset given as a local file URL, can be read back until clearCache() empties
 * both. An interrupted asset copy leaves no entry behind. The cache journal under filesDir is
 * written, read, reported as a client error when it holds something other than JSON, and deleted.
 */
package app.webcache

import android.util.Base64
import android.webkit.WebView
import app.cache.disk.PreloadedWebViewPool
import app.cache.disk.VastController
import app.core.JsEngineImpl
import com.draratix.android.sdk.analytics.ClientErrorController
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.core.DraraTix
import com.draratix.android.sdk.core.initializeDraraTix
import com.draratix.android.sdk.network.DraraTixAdService
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdCacheTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun offersAndAssetsStayCachedUntilCleared() {
        assertTrue(initializeDraraTix())
        val diskCache = DraraTix.draraTixController!!.services.diskCache
        val pool = PreloadedWebViewPool(context, null, null, null, null, ThreadAssert(), 2)
        val vast = VastController(context, JsEngineImpl(WebView(context)), diskCache, pool)
        // The file holds 11 bytes, the length that is checked against the cache entry below.
        val asset = File(context.cacheDir, "ad.mp4").apply { writeText("video bytes") }
        val url = asset.toURI().toString()

        // The offer is passed as Base64 without line breaks. Its id, offer1, becomes the key under
        // which the offer cache map lists it.
        vast.commitVastOffer(Base64.encodeToString("""{"id":"offer1"}""".toByteArray(), Base64.NO_WRAP), "[]")
        vast.cacheVastAssetForOffer("offer1", url, false)
        assertEquals(setOf("offer1"), DraraTix.getOfferCacheMap().keys)
        // The store is opened with a maximum size of 0, which must not evict what was put in.
        val entity = runBlocking { DraraTix.getAssetCacheEntity(url) }!!
        assertEquals(11L, entity.length)
        assertEquals("video bytes", File(entity.filePath).readText())
        // A download cut off mid-copy is not kept.
        val cutOff = object : InputStream() {
            var sent = 0
            // Returns 1200 bytes of value 1 and then throws, so putAsset fails partway through its
            // copy and must report false.
            override fun read() = if (sent++ < 1200) 1 else throw IOException("cut off")
        }
        assertFalse(runBlocking { diskCache.putAsset("$url.part", cutOff) })
        assertNull(runBlocking { DraraTix.getAssetCacheEntity("$url.part") })

        DraraTix.clearCache()
        // Polls every 20 ms, up to 500 times (about 10 s), for the entry to disappear, since the
        // clearing may complete only after clearCache returns.
        repeat(500) { if (runBlocking { DraraTix.getAssetCacheEntity(url) } != null) Thread.sleep(20) }
        assertNull(runBlocking { DraraTix.getAssetCacheEntity(url) })
        assertEquals(emptyMap<String, Any>(), DraraTix.getOfferCacheMap())
    }

    @Test
    fun journalIsWrittenLoadedAndDeleted() = runBlocking {
        val journal = InternalStorageCacheSerializer("test_journal", ClientErrorController("journal-test"))
        assertEquals(0, journal.loadCacheJournal(context).length()) // missing: empty, not reported
        assertTrue(journal.writeCacheJournalToStorage(context, """{"offer1":{}}"""))
        assertTrue(journal.loadCacheJournal(context).has("offer1"))

        // Overwrites the journal's file in filesDir with text that is not JSON.
        File(context.filesDir, "test_journal").writeText("not json")
        assertEquals(0, journal.loadCacheJournal(context).length())
        assertEquals(
            listOf("journal-test HYPRErrorTypeFailureToLoad 2 Error loading test_journal from disk."),
            DraraTixAdService.receivedClientErrors.filter { it.startsWith("journal-test") }
        )
        assertTrue(journal.deleteCacheJournal(context))
        assertFalse(File(context.filesDir, "test_journal").exists())
    }
}
