/*
 * Declares suspending calls to save, load and delete a cache journal stored as JSON text, each
 * given a Context to reach storage.
 */
package app.webcache

import android.content.Context
import org.json.JSONObject

/**
 * Keeps a cache journal (a JSON document) in storage.
 */
interface CacheSerializer {

    /** Replaces the stored journal with [string]; false if it could not be written. */
    suspend fun writeCacheJournalToStorage(context: Context, string: String): Boolean

    /** The stored journal, or an empty object if there is none. */
    suspend fun loadCacheJournal(context: Context): JSONObject

    /**
     * Removes the stored journal and reports with a Boolean whether it succeeded.
     */
    suspend fun deleteCacheJournal(context: Context): Boolean
}
