/*
 * Keeps watched item ids as one string set in its own preferences file. Both methods synchronize
 * on the object, so a check never interleaves with an update.
 */
package app.analytics.data

import android.content.Context
import android.content.SharedPreferences
import com.tech.analytics.InstafracApplication

/**
 * Remembers which story items were watched in the app. Stories are watched anonymously, so the
 * seen state lives only on the device: the story viewer marks each item it shows, and the
 * incognito tab asks for the items of each reel to put unseen reels first.
 */
object SeenStatusChecker {
    private const val KEY_SEEN_ITEM_IDS = "seen_item_ids"

    private val prefs: SharedPreferences
        get() = InstafracApplication.instance.getSharedPreferences("story_seen_status", Context.MODE_PRIVATE)

    /** One flag per id, in the order given: true when that item was watched here. */
    @Synchronized
    fun checkSeenStatuses(itemIds: List<String>): List<Boolean> {
        // A missing set reads as empty, so all flags are false until something is marked; ids [a,
        // b] with only b stored give [false, true].
        val seenIds = prefs.getStringSet(KEY_SEEN_ITEM_IDS, emptySet()) ?: emptySet()
        return itemIds.map { it in seenIds }
    }

    @Synchronized
    fun markSeen(itemId: String) {
        val seenIds = prefs.getStringSet(KEY_SEEN_ITEM_IDS, emptySet()) ?: emptySet()
        if (itemId !in seenIds) {
            // The set from getStringSet is left as it is; a new copy with the id is written, and
            // nothing is written when the id is already there.
            prefs.edit().putStringSet(KEY_SEEN_ITEM_IDS, HashSet(seenIds) + itemId).apply()
        }
    }
}
