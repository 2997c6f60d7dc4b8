/*
 * Keeps ad offers and their downloaded media. Offers sit in a concurrent map that is mirrored to a
 * journal: initialize fills the map from the journal, and every put or remove rewrites the whole
 * journal from the map. Assets go straight to the disk store under a hash of their URL. Until
 * initialize runs, the offer map is empty.
 */
package com.draratix.android.sdk.cache

import android.content.Context
import app.cache.disk.DiskCacheStore
import app.webcache.InternalStorageCacheSerializer
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.api.data.AdCacheEntity
import com.draratix.android.sdk.api.data.AssetCacheEntity
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * The SDK's cache of ad offers and their media assets. Offers are kept in a journal in the app's
 * files, assets in the [DiskCacheStore] under a key made from their URL.
 */
class DiskCache(
    private val context: Context,
    clientErrorController: ClientErrorControllerIf
) {
    private val store = DiskCacheStore(context)
    private val offerJournal = InternalStorageCacheSerializer(OFFER_JOURNAL, clientErrorController)
    private val offers = ConcurrentHashMap<String, AdCacheEntity>()

    /**
     * Opens the asset store and reads the offers an earlier session kept.
     */
    suspend fun initialize() {
        store.initialize()
        val journal = offerJournal.loadCacheJournal(context)
        for (offerId in journal.keys()) {
            // Each journal value is kept as its JSON text, which writeOfferJournal parses back
            // into an object on the next write.
            offers[offerId] = AdCacheEntity(offerId, journal.get(offerId).toString())
        }
    }

    /** The cached offers by offer id. */
    fun getOfferCache(): Map<String, AdCacheEntity> = HashMap(offers)

    /** Keeps the offer [offerJson] (a JSON object) as [offerId], in memory and in the journal. */
    suspend fun putOffer(offerId: String, offerJson: String) {
        offers[offerId] = AdCacheEntity(offerId, offerJson)
        writeOfferJournal()
    }

    suspend fun removeOffer(offerId: String) {
        offers.remove(offerId)
        writeOfferJournal()
    }

    /**
     * Rewrites the whole journal as one object keyed by offer id, for example
     * {"o1":{...},"o2":{...}}. Every stored offerJson must parse as a JSON object, or the write
     * throws.
     */
    private suspend fun writeOfferJournal() = offerJournal.writeCacheJournalToStorage(
        context, JSONObject(offers.mapValues { JSONObject(it.value.offerJson) }).toString()
    )

    /** Stores [content] as the asset downloaded from [url]; false if it could not be stored. */
    suspend fun putAsset(url: String, content: InputStream): Boolean = store.putToDiskCache(assetKey(url), content)

    /** The stored asset downloaded from [url], or null if it is not stored. */
    suspend fun getAsset(url: String): AssetCacheEntity? {
        val key = assetKey(url)
        if (!store.containsKeyDiskCache(key)) {
            return null
        }
        return AssetCacheEntity(url, store.getFilePathDiskCache(key, context), store.getLength(key))
    }

    /** Drops every offer and asset; false if the asset store could not be emptied. */
    suspend fun clear(): Boolean {
        // Memory and journal are emptied even when the store fails; the result reports only the
        // store.
        offers.clear()
        offerJournal.deleteCacheJournal(context)
        return store.clearAllCache()
    }

    /** Closes the asset store. */
    fun close() = store.close()

    /**
     * MD5 of the URL's UTF-8 bytes, written as two lowercase hex digits per byte, so a key is
     * always 32 characters; for example, byte 0x0a becomes "0a". Equal URLs always map to the same
     * stored asset.
     */
    private fun assetKey(url: String): String =
        MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }

    private companion object {
        const val OFFER_JOURNAL = "draratix_offer_cache_journal"
    }
}
