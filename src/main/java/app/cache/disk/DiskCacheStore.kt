/*
 * Wraps a DiskLruCache kept in a draratix_cache folder under the app's files directory, exposing
 * suspend operations that run on the IO dispatcher. initialize opens the cache with one value per
 * entry, and isInitialized reports whether it is open and not closed. The length, remove, put,
 * contains and clear methods check that first and return 0 or false when it is not. Those methods
 * also hold one Mutex, so reads, writes, removals and clearing never interleave. initialize,
 * isInitialized and close take no lock, which lets locked methods call them, since a Mutex is not
 * reentrant.
 */
package app.cache.disk

import android.content.Context
import app.webcache.CacheFileUtil
import app.webcache.DiskLruCache
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Contains all of the logic for storing data on disk
 */
internal class DiskCacheStore(
    val context: Context
) : ClosableResource {

    /**
     * Null before initialize runs and after a failed open; close leaves the closed instance here,
     * which isInitialized then reports as false.
     */
    private var diskLruCache: DiskLruCache? = null

    /**
     * Not reentrant, so code running under it must only call methods that do not take it again.
     */
    private val mutex = Mutex()

    companion object {

        fun getDiskCacheDirectory(context: Context) : File {
            return File(context.filesDir.path + File.separator + "draratix_cache")
        }
    }

    fun getDiskCacheDirectory(context: Context) : File {
        return File(context.filesDir.path + File.separator + "draratix_cache")
    }

    /**
     * Only builds the path of the entry's value-0 file, for example key "abc" gives
     * <filesDir>/draratix_cache/abc.0. It does not check that the file exists or that the cache is
     * open.
     */
    override suspend fun getFilePathDiskCache(key: String, context: Context) : String = mutex.withLock {
        withContext(Dispatchers.IO) {
            "${getDiskCacheDirectory(context)}${File.separator}$key.0"
        }
    }

    override suspend fun getLength(key: String): Long = mutex.withLock {
        withContext(Dispatchers.IO) {
            if (isInitialized().not()) {
                return@withContext 0L
            }

            // Stays 0 for a missing key or a failed lookup, so callers cannot tell those cases
            // from an empty entry.
            var length: Long = 0
            val value = try {
                diskLruCache?.get(key)
            } catch (e: Exception) {
                DraraTixLog.e("Failed to get key, $key, from DiskLruCache", e)
                null
            }
            // use closes the snapshot after reading the size of value 0.
            value?.use {
                length = it.lengths[0]
            }
            length
        }
    }

    override suspend fun removeFromDiskCache(key: String): Boolean = mutex.withLock {
        withContext(Dispatchers.IO) {
            if (isInitialized().not()) {
                return@withContext false
            }

            var wasRemoved = false
            try {
                // remove yields false when the key is absent.
                wasRemoved = diskLruCache?.remove(key) ?: false
            } catch (exception: IOException) {
                DraraTixLog.e("Exception removing $key from disk cache", exception)
            }

            wasRemoved
        }
    }

    /**
     * Puts the contents of an InputStream into DiskLruCache.
     */
    override suspend fun putToDiskCache(key: String, content: InputStream): Boolean = mutex.withLock {
        withContext(Dispatchers.IO) {
            if (isInitialized().not()) {
                // The stream is closed here because the content.use block below is skipped on this
                // path.
                content.close()
                return@withContext false
            }
            content.use {
                var editor: DiskLruCache.Editor? = null
                var copied = false
                try {
                    editor = diskLruCache?.edit(key, DiskLruCache.ANY_SEQUENCE_NUMBER)
                    // A null editor returns false; the finally block still runs, but with no
                    // editor it does nothing.
                    editor ?: return@withContext false
                    BufferedOutputStream(editor.newOutputStream(0)).use { cacheStream ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var readLen: Int
                        // read returns -1 at end of stream, which ends the loop; isActive is
                        // checked per chunk so cancellation stops the copy early.
                        while (content.read(buffer).also { readLen = it } >= 0) {
                            if (!isActive) {
                                break
                            }
                            cacheStream.write(buffer, 0, readLen)
                        }
                    }
                    // A copy interrupted by cancellation counts as not copied and is aborted in
                    // finally.
                    copied = isActive
                    copied
                } catch (e: Exception) {
                    DraraTixLog.e("Unable to finish writing to DiskLruCache with exception: ${e.message}")
                    false
                } finally {
                    // A finished copy is committed; a failed or cancelled one is aborted, so no
                    // partial entry stays cached.
                    try {
                        if (copied) editor?.commit() else editor?.abort()
                        if (editor?.hasErrors == true) {
                            DraraTixLog.e("There was an error during writing to the disk. key: $key")
                            // Returning from finally overrides the true produced in the try block.
                            return@withContext false
                        }
                    } catch (e: Exception) {
                        DraraTixLog.e("Unable to put to DiskLruCache with exception: ${e.message}")
                        try {
                            // Tries again to discard the entry after commit or abort threw.
                            editor?.abort()
                        } catch (ignored: IOException) {
                        }
                        return@withContext false
                    }
                }
            }
        }
    }

    override suspend fun initialize() = withContext(Dispatchers.IO) {
        val cacheDir = DiskCacheStore.getDiskCacheDirectory(context)
        // First argument is the directory
        // Second argument is the 'App Version' to distinguish different caches
        // Third argument is how many values per cache entry
        // Fourth argument is maximum number of bytes the cache can store
        diskLruCache = try {
            // On failure the field is set to null, so every guarded method returns early until
            // initialize succeeds.
            DiskLruCache.open(cacheDir, 1, 1, 0L)
        } catch (exception: IOException) {
            DraraTixLog.e("Unable to create DiskLruCache", exception)
            null
        }

        if (diskLruCache != null) {
            DraraTixLog.d("DiskLRUCache created successfully")
        }
    }

    override suspend fun isInitialized(): Boolean = withContext(Dispatchers.IO) {
        // False when no cache was opened or it has been closed.
        diskLruCache?.isClosed?.not() ?: false
    }

    /**
     * Checks if [DiskLruCache] contains the given key.  Does not return a snapshot of the file and so will not
     * keep the file from potentially being evicted.
     */
    override suspend fun containsKeyDiskCache(key: String): Boolean = mutex.withLock {
        withContext(Dispatchers.IO) {
            if (isInitialized().not()) {
                return@withContext false
            }
            var diskLruCacheValue: DiskLruCache.Snapshot? = null
            val containsKeyDiskCache = try {
                diskLruCacheValue = diskLruCache?.get(key)
                diskLruCacheValue != null
            } catch (exception: Exception) {
                DraraTixLog.e("Failed to get from DiskLruCache: ${exception.message}")
                false
            }
            // Closes the snapshot, which was only needed to test whether the key is present.
            diskLruCacheValue?.close()
            containsKeyDiskCache
        }
    }

    override suspend fun clearAllCache(): Boolean = mutex.withLock {
        withContext(Dispatchers.IO) {
            if (isInitialized().not()) {
                // Reopens the cache for later calls but still reports that nothing was cleared.
                initialize() // retrying initialize
                return@withContext false
            }
            try {
                diskLruCache?.flush()
                // The cache is closed before its directory contents are deleted; initialize below
                // then opens a fresh, empty cache at the same path.
                diskLruCache?.close()
                diskLruCache?.let {
                    CacheFileUtil.deleteContents(it.directory)
                }
                diskLruCache?.close()
                DraraTixLog.d("DiskLRUCache cleared")
                initialize() // recreated the DiskLruCache after deleting the directory
                return@withContext true
            } catch (e: IOException) {
                DraraTixLog.e("Exception clearing DiskLruCache", e)
                // Reopens the cache after a failed clear, then falls through to return false.
                initialize() // retrying initialize
            }
            return@withContext false
        }
    }

    /**
     * Takes no lock, so it can close the cache while another operation is running; afterwards the
     * guarded methods return early.
     */
    override fun close() {
        diskLruCache?.close()
    }
}
