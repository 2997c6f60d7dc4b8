/*
 * Acts as a function-typed callback for a subscription update, and unless the activity is
 * destroyed it posts SubscriptionUpdateResultTask with the settings and error to the UI thread.
 */
package app.ui.callbacks

import com.tech.analytics.api.ApiError
import app.jsengine.model.AnalyticsSettings
import com.tech.analytics.activity.SubscriptionNewOptionsActivity

class SubscriptionUpdateCallback(
    val activity: SubscriptionNewOptionsActivity
) : (AnalyticsSettings?, ApiError?) -> Unit {
    override fun invoke(subscription: AnalyticsSettings?, error: ApiError?) {
        if (!activity.isDestroyed) {
            activity.runOnUiThread(SubscriptionUpdateResultTask(this, subscription, error))
        }
    }
}
