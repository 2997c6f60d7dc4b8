/*
 * Animation listener for a story view fragment. When an animation ends, it makes the progress
 * bars, the user info header and the bottom info panel invisible. A pending restart suppresses
 * that hiding for one animation end, and the restart flag is reset at that point. Start and repeat
 * events are ignored.
 */
package app.analytics.incognito

import android.view.View
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.tech.analytics.R

class ProgressHideListener(val fragment: StoryViewFragment) : Animation.AnimationListener {
    override fun onAnimationEnd(animation: Animation?) {
        // Hide the story overlays unless a restart is pending, which only clears the flag
        if (!fragment.isDetached && !fragment.isRestartPending) {
            fragment.requireView().findViewById<LinearLayout>(R.id.linear_layout_progress_bars).visibility = View.INVISIBLE
            fragment.requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_user_info).visibility = View.INVISIBLE
            fragment.requireView().findViewById<FrameLayout>(R.id.frame_layout_story_info_bottom).visibility = View.INVISIBLE
            return
        }
        // This line is reached when a restart is pending and also when the fragment is detached.
        // Either way the flag is cleared, so a later animation end can hide the overlays again.
        fragment.isRestartPending = false
    }

    override fun onAnimationRepeat(animation: Animation) {}
    override fun onAnimationStart(animation: Animation) {}
}
