/*
 * Takes the settings-or-error result of a subscription call and, unless the activity is destroyed,
 * hands it to a runnable on the UI thread.
 */
package app.ui.callbacks

import com.tech.analytics.api.ApiError
import app.jsengine.model.AnalyticsSettings
import com.tech.analytics.activity.SubscriptionActivity

class SubscriptionResultHandler(val activity:SubscriptionActivity) : (AnalyticsSettings?, ApiError?) -> Unit
{override fun invoke(response: AnalyticsSettings?, error: ApiError?) {
 if(!activity.isDestroyed){activity.runOnUiThread(SubscriptionResultRunnable(this, response, error))}
}}
