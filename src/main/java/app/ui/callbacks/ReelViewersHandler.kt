/*
 * Function object that receives batches of fetched results for the story viewers screen, stores
 * viewer data on the activity per media id, and then schedules a UI refresh. Each triple holds a
 * resource identifier, an optional media id and a model. Viewer results are stored only when they
 * carry a media id and the reel viewers resource, and a cached model with that resource marks the
 * viewers as loaded. The refresh runs on the UI thread through a separate task that reads back the
 * activity this handler holds.
 */
package app.ui.callbacks

import com.tech.analytics.models.CachedInstagramModel
import com.tech.analytics.models.InstagramDataModel
import com.tech.analytics.models.InstagramResourceIdentifier
import com.tech.analytics.models.ReelMediaViewers
import com.tech.analytics.activity.StoryViewersActivity

/**
 * Handles reel media viewers results
 */
class ReelViewersHandler(val activity: StoryViewersActivity) : (List<Triple<InstagramResourceIdentifier, String?, InstagramDataModel>>) -> Unit {
    
    override fun invoke(results: List<Triple<InstagramResourceIdentifier, String?, InstagramDataModel>>) {
        // The whole batch is dropped once the activity is destroyed, so nothing is written to it
        // and no refresh is posted.
        if (!activity.isDestroyed) {
            for ((resource, mediaId, model) in results) {
                when (model) {
                    is ReelMediaViewers -> {
                        if (mediaId != null && 
                            resource == InstagramResourceIdentifier.reelMediaViewers) {
                            
                            // Store summary
                            model.summary?.let {
                                activity.viewersSummaryMap[mediaId] = it
                            }
                            
                            // Store filtered lists
                            activity.viewersListMap[mediaId] = mapOf(
                                StoryViewersActivity.ViewersFilter.all to model.allViewers,
                                StoryViewersActivity.ViewersFilter.notFollowingMe to model.notFollowingMeViewers,
                                StoryViewersActivity.ViewersFilter.followingMe to model.followingMeViewers,
                                StoryViewersActivity.ViewersFilter.iDontFollow to model.iDontFollowViewers,
                                StoryViewersActivity.ViewersFilter.mutualFollowerNonViewers to model.mutualFollowerNonViewers
                            )
                        }
                    }
                    is CachedInstagramModel -> {
                        if (resource == InstagramResourceIdentifier.reelMediaViewers) {
                            activity.reelViewersLoaded = true
                        }
                    }
                }
            }
            
            // Update UI
            val task = ViewersUpdateTask(this)
            activity.runOnUiThread(task)
        }
    }
}
