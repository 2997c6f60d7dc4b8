/*
 * Contract only: content from an InputStream is stored under a key, its path or length can be
 * looked up, and single keys or everything can be removed. Every member suspends, so calls must
 * come from a coroutine.
 */
package app.cache.disk

import android.content.Context
import java.io.Closeable
import java.io.InputStream

/**
 * A closeable store of downloaded content on disk, keyed by string. Every operation suspends, so
 * an implementation can do its disk work off the caller's thread.
 */
interface ClosableResource : Closeable {

    suspend fun getFilePathDiskCache(key: String, context: Context): String

    suspend fun getLength(key: String): Long

    suspend fun removeFromDiskCache(key: String): Boolean

    suspend fun putToDiskCache(key: String, content: InputStream): Boolean

    suspend fun initialize()

    suspend fun isInitialized(): Boolean

    suspend fun containsKeyDiskCache(key: String): Boolean

    suspend fun clearAllCache(): Boolean
}
