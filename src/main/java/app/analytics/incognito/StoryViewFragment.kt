/*
 * showItem resets the bars and starts an animator whose natural end calls nextItem; at either end
 * of the reel, control goes to the activity's showNextReel or showPreviousReel. The reel is read
 * from the activity by index each time, so only the indexes are kept here. Lifecycle callbacks
 * pause and resume both the animator and the video.
 */
package app.analytics.incognito

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import app.analytics.data.SeenStatusChecker
import app.util.Utilities
import com.squareup.picasso.Picasso
import com.tech.analytics.R
import com.tech.analytics.activity.UserStoriesActivity

/**
 * Plays one reel of UserStoriesActivity: its items one after the other, each with its progress
 * bar, the user's picture and name, the item's age and its text at the bottom. A tap on the left
 * third goes back an item, elsewhere forward. Holding pauses the story and fades the overlays out
 * (ProgressHideListener hides them at the end of the fade); letting go shows them again and goes
 * on.
 */
class StoryViewFragment : Fragment() {

    /**
     * Set when the overlays are shown again while their fade-out is still running, so the end of
     * that fade leaves them visible.
     */
    var isRestartPending = false

    private var reelIndex = 0
    /**
     * The item on screen; saved state is restored ahead of the start-item argument.
     */
    private var itemIndex = 0
    /**
     * One animator at a time: starting a new one cancels the old, and a cancelled one never
     * advances.
     */
    private var progressAnimator: ValueAnimator? = null
    /**
     * Uptime at ACTION_DOWN, compared on release with HOLD_DELAY_MS to tell a tap from a hold.
     */
    private var pressStartTime = 0L
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted on press and removed on release or cancel, so the overlays fade only while the finger
     * stays down.
     */
    private val hideOverlaysRunnable = Runnable { fadeOutOverlays() }

    private val storiesActivity: UserStoriesActivity?
        get() = activity as? UserStoriesActivity

    /**
     * Null when the host is not UserStoriesActivity or the index is out of range; callers then
     * return early.
     */
    private val reel: UserStoriesActivity.StoryReel?
        get() = storiesActivity?.reels?.getOrNull(reelIndex)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_story_view, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        reelIndex = arguments?.getInt(ARG_REEL_INDEX) ?: 0
        // Saved state wins, so a recreated viewer reopens on its current item; Bundle.getInt gives
        // 0 for a missing key.
        itemIndex = savedInstanceState?.getInt(STATE_ITEM_INDEX) ?: arguments?.getInt(ARG_START_ITEM) ?: 0
        // With no reel, nothing is bound and no touch listener is set.
        val reel = reel ?: return
        val user = reel.user
        view.findViewById<TextView>(R.id.text_view_story_username).text = user?.username
        val picture = view.findViewById<ImageView>(R.id.image_view_story_user)
        if (user?.profilePicUrl != null) {
            Picasso.get().load(user.profilePicUrl).into(picture)
        }
        val bars = view.findViewById<LinearLayout>(R.id.linear_layout_progress_bars)
        val margin = Utilities.convertDpToPixel(2f, view.context).toInt()
        // One equally weighted bar per item, so they share the width: 4 items give 4 quarter-width
        // bars with 2dp on each side.
        reel.items.forEach { _ ->
            val bar = ProgressBar(view.context, null, android.R.attr.progressBarStyleHorizontal)
            bar.max = PROGRESS_MAX
            bar.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                .apply { setMargins(margin, 0, margin, 0) }
            bars.addView(bar)
        }
        view.findViewById<ImageButton>(R.id.button_close_story).setOnClickListener { activity?.finish() }
        view.setOnTouchListener(StoryTouchListener())
        // Runs before onResume, so startProgress finds the fragment not resumed and pauses the
        // animator until onResume resumes it.
        showItem()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_ITEM_INDEX, itemIndex)
    }

    override fun onPause() {
        super.onPause()
        // Pauses the animator and any playing video, so the story does not advance in the
        // background.
        pauseStory()
    }

    override fun onResume() {
        super.onResume()
        resumeStory()
    }

    override fun onDestroyView() {
        // The cancel sets the listener's flag, so the animator's end does not call nextItem after
        // the view is gone.
        handler.removeCallbacks(hideOverlaysRunnable)
        progressAnimator?.cancel()
        progressAnimator = null
        super.onDestroyView()
    }

    private fun showItem() {
        val view = view ?: return
        val reel = reel ?: return
        // Expects itemIndex to be a valid index into items.
        val item = reel.items[itemIndex]
        val bars = view.findViewById<LinearLayout>(R.id.linear_layout_progress_bars)
        // Bars before the current item are full and the rest empty; itemIndex 2 of 4 items gives
        // full, full, empty, empty, so going back also clears later bars.
        for (i in 0 until bars.childCount) {
            (bars.getChildAt(i) as ProgressBar).progress = if (i < itemIndex) PROGRESS_MAX else 0
        }
        // The caller's preview describes the item the viewer opened on.
        val preview = storiesActivity?.preview
        // Preview fields take priority over the item's own; nextItem and previousItem clear
        // preview, so it only affects the first item shown.
        view.findViewById<TextView>(R.id.text_view_story_time).text =
            Utilities.getEventTimeText(view.context, preview?.timestamp ?: item.timestamp)
        val infoText = preview?.text ?: item.title
        view.findViewById<TextView>(R.id.text_view_story_info).text = infoText
        // INVISIBLE keeps the layout space; null or empty text hides the box.
        view.findViewById<FrameLayout>(R.id.frame_layout_story_info_bottom).visibility =
            if (infoText.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE

        val imageView = view.findViewById<ImageView>(R.id.image_view_story)
        val videoView = view.findViewById<VideoView>(R.id.video_view_story)
        // Type 2 with a video URL plays as video; anything else, including type 2 without a URL,
        // shows as an image for IMAGE_DURATION_MS.
        if ((preview?.type ?: item.type) == 2 && item.videoUrl != null) {
            imageView.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            // Progress starts only once the video is prepared and follows its duration; a duration
            // of 0 or less falls back to the image duration.
            videoView.setOnPreparedListener { player ->
                player.start()
                startProgress(if (player.duration > 0) player.duration.toLong() else IMAGE_DURATION_MS)
            }
            videoView.setVideoPath(item.videoUrl)
        } else {
            // Stops any video left from an earlier item before the image is shown.
            videoView.stopPlayback()
            videoView.visibility = View.GONE
            imageView.visibility = View.VISIBLE
            if (item.imageUrl != null) {
                Picasso.get().load(item.imageUrl).into(imageView)
            } else {
                imageView.setImageDrawable(null)
            }
            startProgress(IMAGE_DURATION_MS)
        }
        // Only reels at or after the activity's firstReelToMarkSeen record items as seen, each one
        // when it is shown.
        if (reelIndex >= (storiesActivity?.firstReelToMarkSeen ?: 0)) {
            SeenStatusChecker.markSeen(item.id)
        }
    }

    private fun startProgress(durationMs: Long) {
        // Cancelling sets the old animator's flag, so its end does not call nextItem a second
        // time.
        progressAnimator?.cancel()
        // With no view or no bar at this index, no animator starts and the item does not advance
        // on its own.
        val bar = view?.findViewById<LinearLayout>(R.id.linear_layout_progress_bars)?.getChildAt(itemIndex) as? ProgressBar
            ?: return
        val animator = ValueAnimator.ofInt(0, PROGRESS_MAX)
        animator.duration = durationMs
        // Moves the current bar from 0 to PROGRESS_MAX over the duration.
        animator.addUpdateListener { bar.progress = it.animatedValue as Int }
        animator.addListener(object : AnimatorListenerAdapter() {
            // Needed because Animator calls onAnimationEnd after a cancel as well; only an end
            // without a cancel steps forward.
            private var cancelled = false
            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }

            override fun onAnimationEnd(animation: Animator) {
                if (!cancelled) {
                    nextItem()
                }
            }
        })
        progressAnimator = animator
        animator.start()
        // An item shown while not resumed starts paused and waits for resumeStory.
        if (!isResumed) {
            animator.pause()
        }
    }

    private fun nextItem() {
        val reel = reel ?: return
        // Clears the preview, so later items show their own time, text and type.
        storiesActivity?.preview = null
        // At the last item the animator is cancelled and the activity moves to the next reel.
        if (itemIndex + 1 < reel.items.size) {
            itemIndex++
            showItem()
        } else {
            progressAnimator?.cancel()
            storiesActivity?.showNextReel()
        }
    }

    private fun previousItem() {
        storiesActivity?.preview = null
        // At the first item, going back asks the activity for the previous reel.
        if (itemIndex > 0) {
            itemIndex--
            showItem()
        } else {
            progressAnimator?.cancel()
            storiesActivity?.showPreviousReel()
        }
    }

    private fun pauseStory() {
        progressAnimator?.pause()
        view?.findViewById<VideoView>(R.id.video_view_story)?.let { if (it.isPlaying) it.pause() }
    }

    private fun resumeStory() {
        progressAnimator?.resume()
        // Restarts any visible video; an image item's video view is GONE and stays stopped.
        view?.findViewById<VideoView>(R.id.video_view_story)?.let { if (it.visibility == View.VISIBLE) it.start() }
    }

    /**
     * Order matters: index 0 carries the fade listener, and showOverlays sets visibility by
     * position.
     */
    private fun overlays(view: View): List<View> = listOf(
        view.findViewById<LinearLayout>(R.id.linear_layout_progress_bars),
        view.findViewById<ConstraintLayout>(R.id.constraint_layout_user_info),
        view.findViewById<FrameLayout>(R.id.frame_layout_story_info_bottom)
    )

    private fun fadeOutOverlays() {
        val view = view ?: return
        // Cleared as each fade begins, so only a show during this fade keeps the overlays visible.
        isRestartPending = false
        overlays(view).forEachIndexed { index, overlay ->
            val fade = AlphaAnimation(1f, 0f)
            fade.duration = FADE_DURATION_MS
            // One listener is enough: it hides all three overlays.
            if (index == 0) {
                fade.setAnimationListener(ProgressHideListener(this))
            }
            overlay.startAnimation(fade)
        }
    }

    private fun showOverlays() {
        val view = view ?: return
        val overlays = overlays(view)
        // Checked before clearAnimation removes the running fades; a fade still running sets the
        // flag its end listener reads.
        if (overlays.any { it.animation != null && !it.animation.hasEnded() }) {
            isRestartPending = true
        }
        overlays.forEach { it.clearAnimation() }
        // Progress bars and user info always return; the bottom box only with text, as in
        // showItem.
        overlays[0].visibility = View.VISIBLE
        overlays[1].visibility = View.VISIBLE
        val infoText = view.findViewById<TextView>(R.id.text_view_story_info).text
        overlays[2].visibility = if (infoText.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
    }

    private inner class StoryTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Returning true for every event keeps the gesture with this view, so UP and CANCEL
            // arrive.
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    pressStartTime = SystemClock.uptimeMillis()
                    pauseStory()
                    handler.postDelayed(hideOverlaysRunnable, HOLD_DELAY_MS)
                }
                MotionEvent.ACTION_UP -> {
                    handler.removeCallbacks(hideOverlaysRunnable)
                    // A release within HOLD_DELAY_MS is a tap: playback resumes and the story
                    // steps back on the left third, forward elsewhere; on a 900 px view, x below
                    // 300 goes back.
                    if (SystemClock.uptimeMillis() - pressStartTime < HOLD_DELAY_MS) {
                        resumeStory()
                        if (event.x < v.width / 3f) previousItem() else nextItem()
                    } else {
                        // A hold only restores the overlays and continues the same item.
                        showOverlays()
                        resumeStory()
                    }
                }
                // A gesture taken away, for example by a parent view, ends like a hold.
                MotionEvent.ACTION_CANCEL -> {
                    handler.removeCallbacks(hideOverlaysRunnable)
                    showOverlays()
                    resumeStory()
                }
            }
            return true
        }
    }

    companion object {
        private const val ARG_REEL_INDEX = "reel_index"
        private const val ARG_START_ITEM = "start_item"
        private const val STATE_ITEM_INDEX = "item_index"
        /**
         * Resolution of each bar and of the progress animation.
         */
        private const val PROGRESS_MAX = 1000
        private const val IMAGE_DURATION_MS = 5000L
        private const val HOLD_DELAY_MS = 200L
        private const val FADE_DURATION_MS = 300L

        /**
         * Use instead of the constructor: onViewCreated reads the reel and start item from these
         * arguments.
         */
        fun newInstance(reelIndex: Int, startItem: Int): StoryViewFragment =
            StoryViewFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_REEL_INDEX, reelIndex)
                    putInt(ARG_START_ITEM, startItem)
                }
            }
    }
}
