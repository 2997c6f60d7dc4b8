/*
 * Stores each entry as valueCount files, plus an append-only journal of CLEAN, DIRTY, REMOVE and
 * READ lines. open replays the journal into an access-ordered map, and every public call then
 * appends to the journal while holding the cache's lock. Writes go through an Editor obtained from
 * edit. Its commit or abort runs completeEdit, which renames or deletes the dirty files, updates
 * size, logs the outcome, trims old entries and may compact the journal. A Snapshot from get holds
 * open streams and must be closed by the caller.
 */
package app.webcache

import java.io.BufferedWriter
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Writer

/**
 * A cache of files in one directory. Each entry has a key (`[a-z0-9_-]{1,120}`) and [valueCount]
 * values, each a file `<key>.<index>`; an edit writes `<key>.<index>.tmp` files that a commit
 * renames into place. Every change is appended to a journal file so the cache survives a restart.
 * Once the values add up to more than [maxSize] bytes, the least recently used entries are
 * evicted; a [maxSize] of 0 means no limit.
 */
class DiskLruCache private constructor(
    val directory: File,
    private val appVersion: Int,
    private val valueCount: Int,
    private val maxSize: Long
) : Closeable {

    /**
     * The live journal. rebuildJournal uses journalFileTmp and journalFileBackup only while it
     * swaps a new journal into place.
     */
    private val journalFile = File(directory, JOURNAL_FILE)
    private val journalFileTmp = File(directory, JOURNAL_FILE_TEMP)
    private val journalFileBackup = File(directory, JOURNAL_FILE_BACKUP)
    /**
     * Null until open finishes and again after close; isClosed and checkNotClosed test exactly
     * this.
     */
    private var journalWriter: Writer? = null

    // Access order: iteration starts at the least recently used entry.
    private val lruEntries = LinkedHashMap<String, Entry>(0, 0.75f, true)
    /**
     * The total length of every committed value; trimToSize compares it with maxSize.
     */
    private var size = 0L

    // Journal lines that no longer describe an entry; the journal is rewritten when they pile up.
    private var redundantOpCount = 0
    /**
     * Each successful commit takes the next number. The counter starts at 0 on every open and is
     * not stored in the journal.
     */
    private var nextSequenceNumber = 0L

    /**
     * Synchronized, so a read from another thread sees the writer that open set or close cleared.
     */
    @get:Synchronized
    val isClosed: Boolean
        get() = journalWriter == null

    @Throws(IOException::class)
    private fun readJournal() {
        // The header is five lines: magic, version, app version, value count and a blank line. Any
        // mismatch throws IOException, which open treats as a damaged journal and answers by
        // starting over.
        journalFile.bufferedReader(Charsets.US_ASCII).use { reader ->
            val header = List(5) { reader.readLine() }
            if (header != listOf(MAGIC, VERSION_1, appVersion.toString(), valueCount.toString(), "")) {
                throw IOException("unexpected journal header: $header")
            }
            var lineCount = 0
            while (true) {
                val line = reader.readLine() ?: break
                readJournalLine(line)
                lineCount++
            }
            // Every line read counts as one operation, and anything beyond one line per surviving
            // entry is redundant. For example, 10 lines for 3 live entries give 7.
            redundantOpCount = lineCount - lruEntries.size
        }
    }

    @Throws(IOException::class)
    private fun readJournalLine(line: String) {
        // A line is an operation followed by a key, and a CLEAN line adds one length per value,
        // for example "CLEAN k 12 34" when valueCount is 2.
        val parts = line.split(' ')
        if (parts.size < 2) {
            throw IOException("unexpected journal line: $line")
        }
        val key = parts[1]
        if (parts[0] == REMOVE && parts.size == 2) {
            // REMOVE ends the entry; a later line for the same key starts a new one.
            lruEntries.remove(key)
            return
        }
        // Every line other than REMOVE creates the entry if it is missing. A DIRTY line with no
        // CLEAN after it therefore leaves an entry holding an editor, which processJournal later
        // drops.
        val entry = lruEntries.getOrPut(key) { Entry(key) }
        when {
            parts[0] == CLEAN && parts.size == 2 + valueCount -> {
                // A CLEAN line after a DIRTY one closes that edit: the entry becomes readable and
                // takes its lengths from the line.
                entry.readable = true
                entry.currentEditor = null
                entry.setLengths(parts.subList(2, parts.size))
            }
            // A placeholder editor marks the edit as unfinished until a later CLEAN or REMOVE line
            // for the key arrives.
            parts[0] == DIRTY && parts.size == 2 -> entry.currentEditor = Editor(entry)
            parts[0] == READ && parts.size == 2 -> Unit // the lookup above already moved it up
            else -> throw IOException("unexpected journal line: $line")
        }
    }

    /**
     * Adds up the size of the clean entries and drops the entries whose edit never finished.
     */
    @Throws(IOException::class)
    private fun processJournal() {
        // A journal.tmp left by an interrupted rebuild is thrown away; only the journal itself is
        // replayed.
        deleteIfExists(journalFileTmp)
        val iterator = lruEntries.values.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.currentEditor == null) {
                size += entry.lengths.sum()
            } else {
                // Both the clean and the dirty files are deleted, so an entry that had committed
                // values before the unfinished edit is lost completely rather than rolled back.
                entry.currentEditor = null
                for (i in 0 until valueCount) {
                    deleteIfExists(entry.getCleanFile(i))
                    deleteIfExists(entry.getDirtyFile(i))
                }
                iterator.remove()
            }
        }
    }

    /**
     * Writes a journal holding only the current entries, replacing the old one.
     */
    @Synchronized
    @Throws(IOException::class)
    private fun rebuildJournal() {
        // The old writer is closed first, which flushes its buffered lines before the journal file
        // is replaced.
        journalWriter?.close()
        newJournalWriter(journalFileTmp, false).use { writer ->
            writer.write("$MAGIC\n$VERSION_1\n$appVersion\n$valueCount\n\n")
            for (entry in lruEntries.values) {
                if (entry.currentEditor != null) {
                    // Entries being edited are written as DIRTY, so that if a crash comes before
                    // their commit they are still cleaned up on the next open.
                    writer.write("$DIRTY ${entry.key}\n")
                } else {
                    writer.write("$CLEAN ${entry.key}${entry.lengthsLine()}\n")
                }
            }
        }
        // The old journal is kept as the backup until the new one is in place. open restores it if
        // only the backup exists.
        if (journalFile.exists()) {
            renameTo(journalFile, journalFileBackup)
        }
        renameTo(journalFileTmp, journalFile)
        journalFileBackup.delete()
        // Reopened in append mode, so later operations extend the new journal.
        journalWriter = newJournalWriter(journalFile, true)
        redundantOpCount = 0
    }

    /**
     * A snapshot of the entry [key], or null if it does not exist or is not readable yet.
     */
    @Synchronized
    @Throws(IOException::class)
    fun get(key: String): Snapshot? {
        checkNotClosed()
        validateKey(key)
        val entry = lruEntries[key] ?: return null
        // An entry whose first edit is still in progress exists in the map but is not readable
        // yet.
        if (!entry.readable) {
            return null
        }
        // All values are opened before anything is returned, so one missing file makes the whole
        // read fail instead of giving a partial snapshot.
        val streams = ArrayList<InputStream>(valueCount)
        try {
            for (i in 0 until valueCount) {
                streams.add(FileInputStream(entry.getCleanFile(i)))
            }
        } catch (e: FileNotFoundException) {
            // A value file was deleted behind the cache's back.
            streams.forEach { it.close() }
            return null
        }
        // Every get writes a READ line, and each one counts as redundant, so frequent reads also
        // push the journal toward a rebuild.
        redundantOpCount++
        journalWriter!!.append("$READ $key\n")
        if (journalRebuildRequired()) {
            rebuildJournal()
        }
        // The lengths are copied, so later commits to the entry do not change what the snapshot
        // reports.
        return Snapshot(streams, entry.lengths.copyOf())
    }

    /**
     * An editor for the entry [key], or null if another edit of it is in progress or, when
     * [expectedSequenceNumber] is not [ANY_SEQUENCE_NUMBER], the entry has changed since then.
     */
    @Synchronized
    @Throws(IOException::class)
    fun edit(key: String, expectedSequenceNumber: Long): Editor? {
        checkNotClosed()
        validateKey(key)
        var entry = lruEntries[key]
        // When a sequence number is given, a missing entry or one committed since returns null.
        // For example, asking for 4 after another commit set the entry to 5 returns null.
        if (expectedSequenceNumber != ANY_SEQUENCE_NUMBER &&
            (entry == null || entry.sequenceNumber != expectedSequenceNumber)
        ) {
            return null
        }
        // A brand-new entry goes into the map before it is readable, and get returns null for it
        // until its first commit.
        if (entry == null) {
            entry = Entry(key)
            lruEntries[key] = entry
        } else if (entry.currentEditor != null) {
            // Only one editor may hold an entry at a time.
            return null
        }
        val editor = Editor(entry)
        entry.currentEditor = editor
        // The DIRTY line goes out before any file is written, so a crash leaves a trace to clean.
        val writer = journalWriter!!
        writer.append("$DIRTY $key\n")
        writer.flush()
        return editor
    }

    @Synchronized
    @Throws(IOException::class)
    private fun completeEdit(editor: Editor, success: Boolean) {
        val entry = editor.entry
        // The editor must still own the entry. An editor whose edit close has already aborted
        // fails this check.
        check(entry.currentEditor == editor)

        // A new entry must have every value written before it can be committed.
        if (success && !entry.readable) {
            for (i in 0 until valueCount) {
                // Reached only on a first commit. A value that was never given an output stream is
                // a caller error, so the edit is aborted and then an exception is thrown.
                if (!editor.written!![i]) {
                    editor.abort()
                    throw IllegalStateException("Newly created entry didn't create value for index $i")
                }
                if (!entry.getDirtyFile(i).exists()) {
                    // A stream was opened but its dirty file is gone, so the edit is aborted
                    // quietly instead of throwing.
                    editor.abort()
                    return
                }
            }
        }

        for (i in 0 until valueCount) {
            val dirty = entry.getDirtyFile(i)
            if (success) {
                // On success, a value whose dirty file does not exist keeps its old clean file, so
                // an edit of an existing entry may change only some values.
                if (dirty.exists()) {
                    val clean = entry.getCleanFile(i)
                    renameTo(dirty, clean)
                    val newLength = clean.length()
                    // The old length is swapped for the new one. For example, a value shrinking
                    // from 100 to 40 bytes lowers size by 60.
                    size = size - entry.lengths[i] + newLength
                    entry.lengths[i] = newLength
                }
            } else {
                deleteIfExists(dirty)
            }
        }

        // Every completed edit counts as redundant, because its CLEAN or REMOVE line supersedes
        // the DIRTY line that edit wrote.
        redundantOpCount++
        entry.currentEditor = null
        val writer = journalWriter!!
        // An entry that was readable before stays readable even when this edit failed, and it gets
        // a fresh CLEAN line. Only a failed first edit removes the entry.
        if (entry.readable || success) {
            entry.readable = true
            writer.append("$CLEAN ${entry.key}${entry.lengthsLine()}\n")
            if (success) {
                // The number changes only on success, so an aborted edit leaves a number someone
                // already holds still valid.
                entry.sequenceNumber = nextSequenceNumber++
            }
        } else {
            lruEntries.remove(entry.key)
            writer.append("$REMOVE ${entry.key}\n")
        }
        writer.flush()

        // Trimming runs after the outcome is logged, so size can exceed maxSize only until this
        // point.
        trimToSize()
        if (journalRebuildRequired()) {
            rebuildJournal()
        }
    }

    /**
     * Drops the entry [key] and its files. False if there is no such entry or it is being edited.
     */
    @Synchronized
    @Throws(IOException::class)
    fun remove(key: String): Boolean {
        checkNotClosed()
        validateKey(key)
        val entry = lruEntries[key]
        // An entry that is being edited cannot be removed, because its editor still owns the
        // files.
        if (entry == null || entry.currentEditor != null) {
            return false
        }
        for (i in 0 until valueCount) {
            val file = entry.getCleanFile(i)
            if (file.exists() && !file.delete()) {
                throw IOException("failed to delete $file")
            }
            // Each length is zeroed as it is subtracted, so size stays correct even if a later
            // delete throws part-way.
            size -= entry.lengths[i]
            entry.lengths[i] = 0
        }
        // The REMOVE line is not flushed here. It reaches the file with the next flush, edit,
        // commit or close.
        redundantOpCount++
        journalWriter!!.append("$REMOVE $key\n")
        lruEntries.remove(key)
        if (journalRebuildRequired()) {
            rebuildJournal()
        }
        return true
    }

    @Synchronized
    @Throws(IOException::class)
    fun flush() {
        checkNotClosed()
        // Evicting before the flush makes sure the REMOVE lines written by trimming reach the
        // journal as well.
        trimToSize()
        journalWriter!!.flush()
    }

    /**
     * Aborts the edits in progress and closes the journal; the files stay for the next [open].
     * Closing a closed cache does nothing.
     */
    @Synchronized
    @Throws(IOException::class)
    override fun close() {
        if (journalWriter == null) {
            return
        }
        // Loops over a copy because aborting a first edit removes its entry from lruEntries.
        for (entry in ArrayList(lruEntries.values)) {
            entry.currentEditor?.abort()
        }
        // Trimming runs while the writer is still open, so its REMOVE lines are written before the
        // close.
        trimToSize()
        journalWriter!!.close()
        journalWriter = null
    }

    @Throws(IOException::class)
    private fun trimToSize() {
        // A maxSize of 0, the only non-positive value open accepts, turns trimming off.
        if (maxSize <= 0) {
            return
        }
        while (size > maxSize) {
            // This picks the least recently used entry that is not being edited. If only edited
            // entries remain, the loop stops with size still above maxSize.
            val eldest = lruEntries.values.firstOrNull { it.currentEditor == null } ?: return
            remove(eldest.key)
        }
    }

    /**
     * A rebuild needs at least 2000 redundant lines and at least as many redundant lines as live
     * entries. For example, 2500 redundant lines against 3000 entries still wait.
     */
    private fun journalRebuildRequired(): Boolean =
        redundantOpCount >= REDUNDANT_OP_COMPACT_THRESHOLD && redundantOpCount >= lruEntries.size

    private fun checkNotClosed() {
        check(journalWriter != null) { "cache is closed" }
    }

    private fun validateKey(key: String) {
        // Keys become file names, so the pattern limits them to lowercase letters, digits,
        // underscores and hyphens, at most 120 characters.
        require(LEGAL_KEY_PATTERN.matches(key)) { "keys must match regex [a-z0-9_-]{1,120}: \"$key\"" }
    }

    /**
     * The values of an entry as they were when it was read. It keeps the value files open until
     * it is closed.
     */
    class Snapshot internal constructor(
        private val streams: List<InputStream>,
        val lengths: LongArray
    ) : Closeable {
        /**
         * Closes every value stream; the files themselves stay in the cache.
         */
        override fun close() {
            streams.forEach { it.close() }
        }
    }

    /**
     * Edits the values of an entry. A write error does not throw: it sets [hasErrors], and the
     * commit then drops the entry.
     */
    inner class Editor internal constructor(internal val entry: Entry) {
        /**
         * Records which values got a stream, and only for an entry that has never been committed.
         * For a readable entry it is null, and values may be left unchanged.
         */
        internal val written: BooleanArray? = if (entry.readable) null else BooleanArray(valueCount)

        /**
         * Set by the stream wrapper on any I/O error; commit reads it to choose between saving and
         * dropping the entry.
         */
        var hasErrors = false
            private set

        /**
         * A stream that writes value [index]; the value changes only when the edit is committed.
         */
        @Throws(IOException::class)
        fun newOutputStream(index: Int): OutputStream {
            synchronized(this@DiskLruCache) {
                // Fails if the edit has already been committed or aborted.
                check(entry.currentEditor == this)
                written?.set(index, true)
                // Opening the same index again truncates its dirty file and starts that value
                // over.
                return FaultHidingOutputStream(FileOutputStream(entry.getDirtyFile(index)))
            }
        }

        @Throws(IOException::class)
        fun commit() {
            if (hasErrors) {
                completeEdit(this, false)
                // A failed write to an existing entry first gets a CLEAN line through
                // completeEdit. This removal then drops the entry, so after a write error the old
                // values do not survive either.
                remove(entry.key) // the previous value may be gone too
            } else {
                completeEdit(this, true)
            }
        }

        @Throws(IOException::class)
        fun abort() {
            // Throws away the dirty files. An entry on its first edit disappears, and an existing
            // entry keeps its committed values.
            completeEdit(this, false)
        }

        /**
         * Swallows I/O errors so that whoever writes through the stream never sees them; the only
         * sign of a failure is hasErrors.
         */
        private inner class FaultHidingOutputStream(out: OutputStream) : FilterOutputStream(out) {
            override fun write(oneByte: Int) {
                try {
                    out.write(oneByte)
                } catch (e: IOException) {
                    hasErrors = true
                }
            }

            /**
             * Overridden to pass the whole range in one call, because FilterOutputStream's own
             * version writes one byte at a time.
             */
            override fun write(buffer: ByteArray, offset: Int, length: Int) {
                try {
                    out.write(buffer, offset, length)
                } catch (e: IOException) {
                    hasErrors = true
                }
            }

            override fun close() {
                try {
                    out.close()
                } catch (e: IOException) {
                    hasErrors = true
                }
            }

            override fun flush() {
                try {
                    out.flush()
                } catch (e: IOException) {
                    hasErrors = true
                }
            }
        }
    }

    internal inner class Entry(val key: String) {
        /**
         * The byte length of each value file as last committed, used for size and for the CLEAN
         * line.
         */
        val lengths = LongArray(valueCount)

        // True once the entry has been committed at least once.
        var readable = false
        var currentEditor: Editor? = null

        // Changes on each commit, so an editor can ask for the values it last saw.
        var sequenceNumber = 0L

        /**
         * Puts a space before each length, so [12, 34] becomes " 12 34", ready to follow the key.
         */
        fun lengthsLine(): String = lengths.joinToString("") { " $it" }

        @Throws(IOException::class)
        fun setLengths(strings: List<String>) {
            try {
                // The list size equals valueCount here, because readJournalLine has already
                // checked the CLEAN line's part count.
                strings.forEachIndexed { i, s -> lengths[i] = s.toLong() }
            } catch (e: NumberFormatException) {
                throw IOException("unexpected journal lengths: $strings")
            }
        }

        fun getCleanFile(i: Int) = File(directory, "$key.$i")

        /**
         * The in-progress twin of getCleanFile; a commit renames it into place.
         */
        fun getDirtyFile(i: Int) = File(directory, "$key.$i.tmp")
    }

    companion object {
        const val JOURNAL_FILE = "journal"
        const val JOURNAL_FILE_TEMP = "journal.tmp"
        const val JOURNAL_FILE_BACKUP = "journal.bkp"
        const val MAGIC = "app.webcache.DiskLruCache"
        const val VERSION_1 = "1"
        /**
         * Passed to edit to skip the sequence check.
         */
        const val ANY_SEQUENCE_NUMBER = -1L
        private const val CLEAN = "CLEAN"
        private const val DIRTY = "DIRTY"
        private const val REMOVE = "REMOVE"
        private const val READ = "READ"
        /**
         * The least number of redundant journal lines before a rebuild is considered.
         */
        private const val REDUNDANT_OP_COMPACT_THRESHOLD = 2000
        private val LEGAL_KEY_PATTERN = Regex("[a-z0-9_-]{1,120}")

        /**
         * Opens the cache in [directory], creating it if needed. A journal that cannot be read
         * (another app version or value count, or a damaged file) empties the directory and the
         * cache starts over.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun open(directory: File, appVersion: Int, valueCount: Int, maxSize: Long): DiskLruCache {
            require(maxSize >= 0) { "maxSize < 0" }
            require(valueCount > 0) { "valueCount <= 0" }

            // A rebuild that stopped half-way leaves the old journal as the backup.
            val backupFile = File(directory, JOURNAL_FILE_BACKUP)
            // If both files exist, the new journal was already moved into place, so the backup
            // goes. If only the backup exists, the rebuild stopped before the move, so the backup
            // is restored.
            if (backupFile.exists()) {
                val journalFile = File(directory, JOURNAL_FILE)
                if (journalFile.exists()) {
                    backupFile.delete()
                } else {
                    renameTo(backupFile, journalFile)
                }
            }

            var cache = DiskLruCache(directory, appVersion, valueCount, maxSize)
            if (cache.journalFile.exists()) {
                try {
                    cache.readJournal()
                    cache.processJournal()
                    // Append mode keeps the replayed lines, and new operations follow them.
                    cache.journalWriter = newJournalWriter(cache.journalFile, true)
                    return cache
                } catch (journalIsCorrupt: IOException) {
                    // close returns at once here because no writer was opened. After that,
                    // everything in the directory is deleted, not only the cache's own files.
                    cache.close()
                    CacheFileUtil.deleteContents(directory)
                }
            }

            // mkdirs covers both a first open and a wiped directory; the new journal holds only
            // the header.
            directory.mkdirs()
            cache = DiskLruCache(directory, appVersion, valueCount, maxSize)
            cache.rebuildJournal()
            return cache
        }

        /**
         * US-ASCII is enough because the keys and the journal's words contain only ASCII
         * characters.
         */
        private fun newJournalWriter(file: File, append: Boolean): Writer =
            BufferedWriter(OutputStreamWriter(FileOutputStream(file, append), Charsets.US_ASCII))

        @Throws(IOException::class)
        private fun deleteIfExists(file: File) {
            if (file.exists() && !file.delete()) {
                throw IOException("failed to delete $file")
            }
        }

        @Throws(IOException::class)
        private fun renameTo(from: File, to: File) {
            // The target is deleted first, because File.renameTo can fail when the destination
            // already exists.
            deleteIfExists(to)
            if (!from.renameTo(to)) {
                throw IOException("failed to rename $from to $to")
            }
        }
    }
}
