/*
 * Finishes a subscription update for the activity of a SubscriptionUpdateCallback. On success it
 * returns RESULT_OK to the screen that launched it and announces the change; on failure the screen
 * stays open with an alert.
 */
package app.ui.callbacks

import android.app.Activity
import com.tech.analytics.api.ApiError
import app.analytics.data.SubscriptionChangedEvent
import app.analytics.data.AdidStore.SubscriptionStore
import app.jsengine.model.AnalyticsSettings
import app.util.Utilities
import com.tech.analytics.R
import com.tech.analytics.activity.SubscriptionNewOptionsActivity
import org.greenrobot.eventbus.EventBus

/**
 * Applies a subscription update result on the UI thread. A non-null subscription takes precedence
 * over an error, and the progress dialog is hidden on every branch.
 */
internal class SubscriptionUpdateResultTask(
    val callback: SubscriptionUpdateCallback,
    val subscription: AnalyticsSettings?,
    val error: ApiError?): Runnable {
    override fun run() {
        if (subscription != null) {
            Utilities.hideProgressDialog()

            // The store is refreshed before the activity finishes and before the change event is
            // posted.
            SubscriptionStore.clearSliderPictureUrls()

            // RESULT_OK is set before finish so that the launching screen receives it.
            callback.activity.setResult(Activity.RESULT_OK)
            callback.activity.finish()

            // Sticky, so subscribers registered after this screen closes still get the latest
            // change event.
            EventBus.getDefault().postSticky(SubscriptionChangedEvent())
        } else if (error != null) {
            Utilities.hideProgressDialog()

            // Falls back to the generic error string when the error has no message.
            callback.activity.alert(error.message ?: callback.activity.getString(R.string.error))
        } else {
            // Reached only when both subscription and error are null. Because error is null here,
            // the alert always shows the generic error string.
            Utilities.hideProgressDialog()

            callback.activity.alert(error?.message ?: callback.activity.getString(R.string.error))
        }
    }
}
