/*
 * Receives the settings result or an error for the paywall and, unless the activity is destroyed,
 * hands both to a result task run on the UI thread.
 */
package app.ui.callbacks

import com.tech.analytics.api.ApiError
import app.jsengine.model.AnalyticsSettings
import com.tech.analytics.activity.PaywallActivity

/**
 * Callback for subscription offer activity results
 */
class SubscriptionOfferCallback(
    val activity: PaywallActivity
) : (AnalyticsSettings?, ApiError?) -> Unit {
    
    override fun invoke(result: AnalyticsSettings?, error: ApiError?) {
        if (!activity.isDestroyed) {
            val task = SpecialOfferResultTask(this, result, error)
            activity.runOnUiThread(task)
        }
    }
}
