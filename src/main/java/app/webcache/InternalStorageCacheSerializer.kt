/*
 * Stores a cache journal as one private file in internal storage, and writes, loads and deletes it
 * on the IO dispatcher. Writes report success as a Boolean. Loads return a JSONObject and never
 * throw, falling back to an empty one.
 */
package app.webcache

import android.content.Context
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

internal class InternalStorageCacheSerializer(
    private val _journalName: String,
    private val clientErrorController: ClientErrorControllerIf
) :
    CacheSerializer {

    override suspend fun writeCacheJournalToStorage(context: Context, string: String) =
        withContext(Dispatchers.IO) {
            try {
                // MODE_PRIVATE replaces any existing journal instead of appending, so each write
                // must pass the whole journal.
                context.openFileOutput(
                    _journalName,
                    Context.MODE_PRIVATE
                ).use {
                    it.write(string.toByteArray())
                }

                true
            } catch (exception: Exception) {
                DraraTixLog.d("Exception writing cache journal to disk")

                // The failure is only logged at debug level, so callers learn of it from the false
                // result.
                false
            }
        }

    override suspend fun loadCacheJournal(context: Context) = withContext(Dispatchers.IO) {
        try {
            val cacheJournalFile = File(context.filesDir, _journalName)

            // A journal that was never written is not an error, so no report is sent.
            if (!cacheJournalFile.exists()) {
                JSONObject()
            } else {
                JSONObject(cacheJournalFile.bufferedReader().use { it.readText() })
            }
        } catch (ex: Exception) {
            "Error loading $_journalName from disk.".let { errMsg ->
                DraraTixLog.e(errMsg)
                clientErrorController.sendClientError(
                    ClientErrorType.HYPRErrorTypeFailureToLoad,
                    errMsg,
                    2
                )
            }

            JSONObject()
        }
    }

    override suspend fun deleteCacheJournal(context: Context) =
        withContext(Dispatchers.IO) { File(context.filesDir, _journalName).delete() }
}
