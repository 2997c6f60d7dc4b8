package app.ui.callbacks

import android.app.Activity
import app.analytics.data.AdidStore
import app.analytics.data.SubscriptionChangedEvent
import app.api.model.ApiError
import app.jsengine.settings.AnalyticsSettings
import app.util.Helper
import com.tech.analytics.R
import com.tech.analytics.activity.SubscriptionActivity

/**
 * Runs on the UI thread. A response takes precedence over an error, and every branch hides the
 * progress dialog.
 */
class SubscriptionResultRunnable(private val owner:SubscriptionResultHandler,
                                 private val response:AnalyticsSettings?,private val error:ApiError?) : Runnable{
 override fun run(){
    if(response != null){
     Helper.hideProgressDialog()
     // Saved product ids are cleared on success, so a later layout pass does not restart the
     // slider from them.
     AdidStore.SubscriptionStore.clearProductIds()
     owner.activity.setResult(Activity.RESULT_OK)
     owner.activity.finish() // Close activity programmatically
     z.a.a.c.b().b(SubscriptionChangedEvent())
    }
    else if(error != null){Helper.hideProgressDialog()
     "updateSubscription:error ${error.message}"
     SubscriptionActivity.showError(owner.activity, error.message ?: owner.activity.getString(R.string.error))}
    else{Helper.hideProgressDialog()
     // Here both the response and the error are null, so the generic error text is shown.
     SubscriptionActivity.showError(owner.activity, error?.message ?: owner.activity.getString(R.string.error))}
 }
}
