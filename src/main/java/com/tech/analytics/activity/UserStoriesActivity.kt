/*
 * Plays story trays full screen, one StoryViewFragment per reel. start keeps the tray in a
 * companion field, because the models can't go into the intent, and puts the start index, the seed
 * flag, the reel id and the preview values into extras. onCreate turns the tray into a list of
 * non-empty StoryReels, closes with a toast if none are left, and on first creation shows the
 * starting reel. On recreation it only restores reelIndex. The fragments move through the reels
 * with showNextReel and showPreviousReel. openSubscriptionScreenFor opens the paywall, fetching
 * the subscription status first when it has not been loaded yet.
 */
package com.tech.analytics.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import app.analytics.data.AnalyticsManager
import app.analytics.data.OpenSubscriptionScreenCoroutine
import app.analytics.data.ResultCallback
import app.analytics.data.SubscriptionDataManager
import app.analytics.incognito.StoryViewFragment
import app.models.UserSettings
import app.util.Utilities
import com.tech.analytics.R
import com.tech.analytics.models.IncognitoReelsTray
import com.tech.analytics.models.InstagramDataModel
import com.tech.analytics.models.ReelMediaItem
import com.tech.analytics.models.ReelTray
import com.tech.analytics.models.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The full-screen story viewer. It plays the reels of a tray one after the other, one
 * StoryViewFragment per reel, starting at the given one, and closes after the last. Watched items
 * are only remembered on the device, so the stories are watched anonymously.
 */
class UserStoriesActivity : BaseActivity() {

    /** One user's stories as the viewer plays them. */
    class StoryReel(val id: String, val user: UserProfile?, val items: List<ReelMediaItem>)

    /** What the first shown item displays until the viewer moves on, when the caller gave it. */
    class StoryPreview(val type: Int?, val text: String?, val timestamp: Long?)

    /**
     * Holds the indexes that showReel and the fragment's index argument use; it is never empty
     * once onCreate has passed its emptiness check.
     */
    internal var reels: List<StoryReel> = emptyList()
    /**
     * Null unless at least one preview extra was sent; each field is null when its own extra is
     * missing.
     */
    internal var preview: StoryPreview? = null
    /**
     * With seedFirstFromOpenApi the first reel is the user's own story, built from the app's own
     * data, so its items are not recorded as watched.
     */
    internal var firstReelToMarkSeen = 0
    /**
     * The reel on screen; it is saved in the instance state so next and previous still work after
     * recreation.
     */
    private var reelIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_stories)
        // pendingTray is not cleared here, so a recreated activity rebuilds the same reels from
        // it; in a new process it starts null, and the viewer closes with the toast.
        val tray = pendingTray
        // Example: an IncognitoReelsTray with 3 reels, where the second has no items, gives 2
        // StoryReels at indexes 0 and 1.
        reels = when (tray) {
            is IncognitoReelsTray -> tray.reels.map { StoryReel(it.id, it.user, it.items) }
            is ReelTray -> listOf(StoryReel(intent.getStringExtra(EXTRA_REEL_ID) ?: "", null, tray.items))
            else -> emptyList()
        }.filter { it.items.isNotEmpty() }
        if (reels.isEmpty()) {
            Utilities.showToast(this, R.string.failed_to_load_data, Toast.LENGTH_SHORT)
            finish()
            return
        }
        firstReelToMarkSeen = if (intent.getBooleanExtra(EXTRA_SEED_FIRST_FROM_OPEN_API, false)) 1 else 0
        // Any one of the three extras creates the preview; the fallback values of getIntExtra and
        // getLongExtra are never used, because each is read only when its extra is present.
        if (intent.hasExtra(EXTRA_PREVIEW_TEXT) || intent.hasExtra(EXTRA_PREVIEW_TS) || intent.hasExtra(EXTRA_PREVIEW_TYPE)) {
            preview = StoryPreview(
                if (intent.hasExtra(EXTRA_PREVIEW_TYPE)) intent.getIntExtra(EXTRA_PREVIEW_TYPE, 1) else null,
                intent.getStringExtra(EXTRA_PREVIEW_TEXT),
                if (intent.hasExtra(EXTRA_PREVIEW_TS)) intent.getLongExtra(EXTRA_PREVIEW_TS, 0) else null
            )
        }
        // On recreation the fragment manager restores the shown fragment itself, so showing a reel
        // again here would replace it.
        if (savedInstanceState == null) {
            val startIndex = intent.getIntExtra(EXTRA_START_INDEX, 0)
            if (tray is ReelTray) {
                // A single reel: the start index (or the item with the given id) is the item to
                // begin with.
                val reel = reels[0]
                // When the reel_id extra is absent or matches no item, byId is -1 and the start
                // index is used instead.
                val byId = reel.items.indexOfFirst { it.id == intent.getStringExtra(EXTRA_REEL_ID) }
                // Example with 4 items: a start index of 7 becomes 3 and -1 becomes 0. The filter
                // leaves at least one item, so the range is never empty.
                showReel(0, if (byId >= 0) byId else startIndex.coerceIn(0, reel.items.size - 1))
            } else {
                // With several reels the index picks the reel, and play starts at that reel's
                // first item.
                showReel(startIndex.coerceIn(0, reels.size - 1), 0)
            }
        } else {
            reelIndex = savedInstanceState.getInt(STATE_REEL_INDEX)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_REEL_INDEX, reelIndex)
    }

    /**
     * replace removes the previous reel's fragment. commitAllowingStateLoss lets this run after
     * the state has been saved, but the change is then lost if the activity is recreated.
     */
    private fun showReel(index: Int, startItem: Int) {
        reelIndex = index
        supportFragmentManager.beginTransaction()
            .replace(R.id.frame_layout_stories_container, StoryViewFragment.newInstance(index, startItem))
            .commitAllowingStateLoss()
    }

    /** Called when a reel has played its last item; after the last reel the viewer closes. */
    fun showNextReel() {
        // Example with 3 reels: at index 2, 3 < 3 is false, so the viewer closes.
        if (reelIndex + 1 < reels.size) {
            showReel(reelIndex + 1, 0)
        } else {
            finish()
        }
    }

    /** Called when going back from a reel's first item; the first reel starts over. */
    fun showPreviousReel() {
        // At index 0 the first reel is shown again from its first item.
        showReel(if (reelIndex > 0) reelIndex - 1 else 0, 0)
    }

    companion object {
        private const val EXTRA_START_INDEX = "start_index"
        private const val EXTRA_SEED_FIRST_FROM_OPEN_API = "seed_first_from_open_api"
        private const val EXTRA_REEL_ID = "reel_id"
        private const val EXTRA_PREVIEW_TYPE = "preview_type"
        private const val EXTRA_PREVIEW_TEXT = "preview_text"
        private const val EXTRA_PREVIEW_TS = "preview_ts"
        private const val STATE_REEL_INDEX = "reel_index"

        /** The tray to play; models are not parcelable, so it is handed over within the process. */
        private var pendingTray: InstagramDataModel? = null

        /**
         * Opens the viewer on [trayOrNull], an IncognitoReelsTray (one reel per user, starting at
         * reel [startIndex]) or a ReelTray (one user's items, starting at item [startIndex] or at
         * the item [reelId]). The preview values describe the tapped item.
         */
        fun start(
            context: Context,
            trayOrNull: InstagramDataModel?,
            startIndex: Int,
            seedFirstFromOpenApi: Boolean = false,
            reelId: String? = null,
            previewType: Int? = null,
            previewText: String? = null,
            previewTs: Long? = null
        ) {
            // Set before the intent is sent so the new activity's onCreate finds it; a later start
            // call overwrites it.
            pendingTray = trayOrNull
            val intent = Intent(context, UserStoriesActivity::class.java)
            intent.putExtra(EXTRA_START_INDEX, startIndex)
            intent.putExtra(EXTRA_SEED_FIRST_FROM_OPEN_API, seedFirstFromOpenApi)
            // Optional values are added only when given, so the hasExtra checks in onCreate can
            // tell an absent value from a set one.
            reelId?.let { intent.putExtra(EXTRA_REEL_ID, it) }
            previewType?.let { intent.putExtra(EXTRA_PREVIEW_TYPE, it) }
            previewText?.let { intent.putExtra(EXTRA_PREVIEW_TEXT, it) }
            previewTs?.let { intent.putExtra(EXTRA_PREVIEW_TS, it) }
            context.startActivity(intent)
        }
    }
}

/**
 * Opens the paywall for [source]. Without a loaded subscription status it is fetched first behind
 * a progress dialog; if that fails, a toast says the screen is not available.
 */
internal fun openSubscriptionScreenFor(context: Context, source: AnalyticsManager.SubscriptionPageSource) {
    // With a loaded status the paywall opens at once, and no dialog is shown.
    if (SubscriptionDataManager.subscriptionStatusModel != null) {
        SubscriptionDataManager.openSubscriptionScreen(context, source)
    } else {
        Utilities.showProgressDialog(context)
        // The progress dialog shown above stays up until onResult hides it, on either outcome.
        CoroutineScope(Dispatchers.IO).launch {
            OpenSubscriptionScreenCoroutine(object : ResultCallback {
                // OpenSubscriptionScreenCoroutine answers on the main thread.
                override fun onResult(userSettings: UserSettings?) {
                    Utilities.hideProgressDialog()
                    // Null settings take the failure branch, and the paywall does not open.
                    if (userSettings != null) {
                        SubscriptionDataManager.openSubscriptionScreen(context, source)
                    } else {
                        Utilities.showToast(context, R.string.message_text_not_available, Toast.LENGTH_SHORT)
                    }
                }
            }).run()
        }
    }
}
