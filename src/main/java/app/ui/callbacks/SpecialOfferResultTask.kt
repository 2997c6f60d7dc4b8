/*
 * Runs on the UI thread for the activity of a SubscriptionOfferCallback. A non-null result counts
 * as success whatever error holds. With no result, the error's message is alerted, or the generic
 * error string when there is no message.
 */
package app.ui.callbacks

import android.app.Activity
import app.analytics.data.AdidStore
import app.analytics.data.SubscriptionChangedEvent
import app.jsengine.model.AnalyticsSettings
import app.util.Utilities
import com.tech.analytics.R
import com.tech.analytics.api.ApiError
import org.greenrobot.eventbus.EventBus

/**
 * Applies the verification result of a single- or special-offer purchase on the UI thread: on success the
 * screen closes with RESULT_OK and SubscriptionChangedEvent is posted; otherwise the error is
 * shown. The progress dialog is hidden either way.
 */
class SpecialOfferResultTask(
    private val callback: SubscriptionOfferCallback,
    private val result: AnalyticsSettings?,
    private val error: ApiError?
) : Runnable {
    override fun run() {
        Utilities.hideProgressDialog()
        val activity = callback.activity
        if (result != null) {
            // Clears the saved slider picture URLs that SliderLayoutListener checks before it
            // starts the slider.
            AdidStore.SubscriptionStore.clearSliderPictureUrls()
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
            // The event is posted sticky, so a subscriber that registers after this screen closes
            // still receives it.
            EventBus.getDefault().postSticky(SubscriptionChangedEvent())
        } else {
            activity.alert(error?.message ?: activity.getString(R.string.error))
        }
    }
}
