/*
 * Empties a directory tree depth-first. DiskLruCache uses it to wipe a cache directory whose
 * journal could not be read.
 */
package app.webcache

import java.io.File
import java.io.IOException

object CacheFileUtil {

    /**
     * Deletes everything inside [dir], sub-directories included, and leaves [dir] itself.
     */
    @Throws(IOException::class)
    fun deleteContents(dir: File) {
        val files = dir.listFiles() ?: throw IOException("not a readable directory: $dir")
        for (file in files) {
            if (file.isDirectory) {
                // Children are removed first because File.delete fails on a non-empty directory.
                deleteContents(file)
            }
            if (!file.delete()) {
                throw IOException("failed to delete file: $file")
            }
        }
    }
}
