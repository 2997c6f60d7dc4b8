/*
 * Makes one load request for the closest-friends resource. The loader callback only collects
 * results into local variables. Every write to the activity and to state happens inside
 * runOnUiThread, and state.hideSlider is set before SliderFillRunnable is run with this task,
 * which is how that runnable learns the outcome.
 */
package app.ui.callbacks

import com.tech.analytics.activity.SubscriptionActivity
import com.tech.analytics.data.ModelLoader
import com.tech.analytics.models.CachedInstagramModel
import com.tech.analytics.models.GenericUserListPreview
import com.tech.analytics.models.InstagramResourceIdentifier

/**
 * Loads the profile pictures of the user's closest friends for the subscription screen's slider
 * into activity.sliderPictureUrls, then hands over to SliderFillRunnable on the UI thread. The
 * slider is hidden when the data is only a cached copy or holds no picture.
 */
class SliderTask(val activity: SubscriptionActivity) {

    /**
     * Holds the visibility decision that SliderFillRunnable reads from this task.
     */
    class State {
        var hideSlider = false
    }

    val state = State()

    fun run() {
        ModelLoader.load(listOf(InstagramResourceIdentifier.closestFriendsInfo)) { models ->
            if (activity.isDestroyed) {
                // A reply that arrives after the screen is destroyed is dropped.
                return@load
            }
            val pictureUrls = ArrayList<String>()
            var isStale = false
            for ((identifier, _, model) in models) {
                if (identifier == InstagramResourceIdentifier.closestFriendsInfo) {
                    if (model is GenericUserListPreview) {
                        // Users with no picture URL, or an empty one, are skipped.
                        model.users.mapNotNullTo(pictureUrls) { user -> user.profilePicUrl?.takeIf { it.isNotEmpty() } }
                    }
                    // If the reply holds more than one closestFriendsInfo model, the last one seen
                    // decides isStale.
                    isStale = model is CachedInstagramModel
                }
            }
            activity.runOnUiThread {
                activity.sliderPictureUrls.clear()
                // The list is cleared and refilled in place, so any holder of the same list object
                // sees the new URLs.
                activity.sliderPictureUrls.addAll(pictureUrls)
                state.hideSlider = isStale || pictureUrls.isEmpty()
                SliderFillRunnable(this).run()
            }
        }
    }
}
