/*
 * Handles a tap on a story in a tray. Users without access are sent to the subscription screen,
 * and everyone else opens the stories viewer at the tapped position. The subscription path matches
 * ProfileLogClickListener, loading the status in an IO coroutine behind a progress dialog when
 * none is cached. The viewer gets the whole list wrapped in a ReelTray, plus the tapped reel's id,
 * type, title and timestamp for its preview.
 */
package app.profile.ui

import android.view.View
import app.analytics.data.AnalyticsManager
import app.analytics.data.OpenSubscriptionScreenCoroutine
import app.analytics.data.ResultCallback
import app.analytics.data.SubscriptionDataManager
import com.tech.analytics.models.ReelMediaItem
import com.tech.analytics.models.ReelTray
import app.models.UserSettings
import app.util.Utilities
import com.tech.analytics.R
import com.tech.analytics.activity.UserStoriesActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StoryTrayClickListener(
    private val holder:    PostListListener.StoryTrayHolder,
    private val stories:   List<ReelMediaItem>?,
    private val position:  Int,
    private val reel:      ReelMediaItem?
) : View.OnClickListener {

    override fun onClick(v: View) {
        val isAnalyticsEnable = (SubscriptionDataManager
            .subscriptionStatusModel?.analyticsSettings?.isEnabled == true)

        // The gate lets the user through when either analytics is enabled or hasAccess is true.
        // With no cached model both checks fail, so a user whose status is not yet loaded is
        // always routed to subscription.
        if (!isAnalyticsEnable &&
            SubscriptionDataManager.subscriptionStatusModel?.hasAccess != true
        ) {
            if (SubscriptionDataManager.subscriptionStatusModel != null) {
                SubscriptionDataManager.openSubscriptionScreen(
                    holder.itemView.context,
                    AnalyticsManager.SubscriptionPageSource.OTHER_PROFILE_MY_STORIES
                )
            } else {
                // The dialog is hidden in the callback. A non-null UserSettings opens the
                // subscription screen, while a null one shows a retry toast.
                Utilities.showProgressDialog(holder.itemView.context)
                val coroutine = OpenSubscriptionScreenCoroutine(object : ResultCallback {
                    override fun onResult(userSettings: UserSettings?) {
                        Utilities.hideProgressDialog()
                        if (userSettings != null) {
                            SubscriptionDataManager.openSubscriptionScreen(
                                holder.itemView.context,
                                AnalyticsManager.SubscriptionPageSource.OTHER_PROFILE_MY_STORIES
                            )
                        } else {
                            Utilities.showToast(
                                holder.itemView.context,
                                R.string.oops_please_try_again,
                                0
                            )
                        }
                    }
                })
                CoroutineScope(Dispatchers.IO).launch { coroutine.run() }
            }
            // Returning here keeps a gated user from reaching the stories viewer.
            return
        }

        // A null or empty story list makes the tap do nothing. The reel fields may each be null
        // and are passed through as null.
        if (!stories.isNullOrEmpty()) {
            UserStoriesActivity.start(
                context      = holder.itemView.context,
                trayOrNull   = ReelTray(stories),
                startIndex   = position,
                reelId       = reel?.id,
                previewType  = reel?.type,
                previewText  = reel?.title,
                previewTs    = reel?.timestamp
            )
        }
    }
}
