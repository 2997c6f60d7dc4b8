/*
 * Fills the viewers list of StoryViewersAnalysisActivity once, choosing which list of the
 * activity's analysis to show from its selectedType. Control goes from the destroyed check to the
 * error flag and then to one of four type branches. Each branch either builds a ViewersAdapter
 * over one list and swaps the progress bar for the recycler view, or hides the progress bar and
 * shows the empty view. The error flag is a Ref.BooleanRef read only when run executes, so a value
 * set on that same ref after construction still counts.
 */
package app.ui.callbacks

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.profile.ui.ViewersAdapter
import app.util.Utilities

import com.tech.analytics.R
import com.tech.analytics.activity.StoryViewersAnalysisActivity

import kotlin.jvm.internal.Ref

/**
 * Runs a single UI pass for the viewers screen and touches views, so it must run on the main
 * thread. When errorOccurred is set, it shows a toast and closes the activity instead of filling
 * the list.
 */
class StoryViewersUpdater(val activityHolder: StoryViewersActivityHolder, val errorOccurred: Ref.BooleanRef) : Runnable {
    override fun run() {
        // Does nothing once the activity is destroyed, so no toast, finish or view lookup happens
        // on a screen that is gone.
        if (!activityHolder.activity.isDestroyed) {
            // The error path returns before the layout manager is set, so the list is never
            // configured when loading failed.
            if (errorOccurred.element) {
                Utilities.showToast(activityHolder.activity, R.string.failed_to_load_story_viewers, 0)
                activityHolder.activity.finish()
            } else {
                // The layout manager is attached before any type branch, so it is set even when
                // the list turns out empty or the type matches no branch.
                activityHolder.activity.findViewById<RecyclerView>(R.id.recycler_view_story_viewers).layoutManager = LinearLayoutManager(activityHolder.activity)
                // A null selectedType, or one equal to none of the four type values, leaves the
                // progress bar showing, because no branch below changes any visibility.
                val type = activityHolder.activity.selectedType

                // Story viewers go into the adapter's second argument, with the first left null.
                if (type != null && type == StoryViewersAnalysisActivity.storyViewersType()) {
                    val analysis = activityHolder.activity.analysis
                    // A null analysis and a list of size 0 both lead to the empty view instead of
                    // an adapter.
                    if (analysis != null && analysis.storyViewers().items().size > 0) {
                        activityHolder.activity.viewersAdapter = ViewersAdapter(null, activityHolder.activity.analysis!!.storyViewers().items())
                        activityHolder.activity.findViewById<RecyclerView>(R.id.recycler_view_story_viewers).adapter = activityHolder.activity.viewersAdapter
                        // The progress bar is hidden and the list shown only after the adapter is
                        // in place.
                        activityHolder.activity.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                        activityHolder.activity.findViewById<RecyclerView>(R.id.recycler_view_story_viewers).visibility = View.VISIBLE
                    } else {
                        // For example, an analysis whose storyViewers list has 0 items ends here:
                        // progress bar gone, empty_view visible, recycler view left as it was.
                        activityHolder.activity.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                        activityHolder.activity.findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
                    }
                } else if (type != null && type == StoryViewersAnalysisActivity.replyViewersType()) {
                    val analysis = activityHolder.activity.analysis
                    if (analysis != null && analysis.viewerEntries().items().size > 0) {
                        activityHolder.activity.viewersAdapter = ViewersAdapter(activityHolder.activity.analysis!!.viewerEntries().items(), null)
                        activityHolder.activity.findViewById<RecyclerView>(R.id.recycler_view_story_viewers).adapter = activityHolder.activity.viewersAdapter
                        activityHolder.activity.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                        activityHolder.activity.findViewById<RecyclerView>(R.id.recycler_view_story_viewers).visibility = View.VISIBLE
                    } else {
                        activityHolder.activity.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                        activityHolder.activity.findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
                    }
                } else if (type != null && type == StoryViewersAnalysisActivity.profileViewersType()) {
                    val analysis = activityHolder.activity.analysis
                    if (analysis != null && analysis.profileViewers().items().size > 0) {
                        activityHolder.activity.viewersAdapter = ViewersAdapter(activityHolder.activity.analysis!!.profileViewers().items(), null)
                        activityHolder.activity.findViewById<RecyclerView>(R.id.recycler_view_story_viewers).adapter = activityHolder.activity.viewersAdapter
                        activityHolder.activity.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                        activityHolder.activity.findViewById<RecyclerView>(R.id.recycler_view_story_viewers).visibility = View.VISIBLE
                    } else {
                        activityHolder.activity.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                        activityHolder.activity.findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
                    }
                } else if (type != null && type == StoryViewersAnalysisActivity.blockerViewersType()) {
                    val analysis = activityHolder.activity.analysis
                    if (analysis != null && analysis.storyViewerDetails().items().size > 0) {
                        activityHolder.activity.viewersAdapter = ViewersAdapter(null, activityHolder.activity.analysis!!.storyViewerDetails().items())
                        activityHolder.activity.findViewById<RecyclerView>(R.id.recycler_view_story_viewers).adapter = activityHolder.activity.viewersAdapter
                        activityHolder.activity.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                        activityHolder.activity.findViewById<RecyclerView>(R.id.recycler_view_story_viewers).visibility = View.VISIBLE
                    } else {
                        activityHolder.activity.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                        activityHolder.activity.findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
                    }
                }
            }
        }
    }
}
