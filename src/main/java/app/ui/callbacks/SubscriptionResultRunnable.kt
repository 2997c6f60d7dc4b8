/*
 * Applies a subscription result on the UI thread, and every branch first hides the progress
 * dialog. A non-null response wins over any error: it clears saved slider URLs, returns RESULT_OK,
 * finishes the activity and posts a SubscriptionChangedEvent.
 */
package app.ui.callbacks

import android.app.Activity
import app.analytics.data.AdidStore
import app.analytics.data.SubscriptionChangedEvent
import com.tech.analytics.api.ApiError
import app.jsengine.model.AnalyticsSettings
import app.util.Utilities
import com.tech.analytics.R
import com.tech.analytics.activity.SubscriptionActivity
import org.greenrobot.eventbus.EventBus

class SubscriptionResultRunnable(private val owner:SubscriptionResultHandler,
                                 private val response:AnalyticsSettings?,private val error:ApiError?) : Runnable{
 override fun run(){
    if(response != null){
     Utilities.hideProgressDialog()
     // Saved slider pictures are cleared on success, so a later layout pass does not restart the
     // slider from them.
     AdidStore.SubscriptionStore.clearSliderPictureUrls()
     owner.activity.setResult(Activity.RESULT_OK)
     owner.activity.finish() // Close activity programmatically
     // Posted sticky so that subscribers which register after this activity closes still receive
     // the event.
     EventBus.getDefault().postSticky(SubscriptionChangedEvent())
    }
    else if(error != null){Utilities.hideProgressDialog()
     SubscriptionActivity.showError(owner.activity, error.message ?: owner.activity.getString(R.string.error))}
    else{Utilities.hideProgressDialog()
     // Reached only when response and error are both null, so the message always falls back to the
     // generic error string.
     SubscriptionActivity.showError(owner.activity, error?.message ?: owner.activity.getString(R.string.error))}
 }
}
