/*
 * Callback that receives user settings. It dismisses the progress dialog, then opens the
 * subscription screen with the super-follow source when settings arrive, or shows a not-available
 * toast when they are null.
 */
package app.analytics.incognito

import android.content.Context
import android.widget.Toast
import app.analytics.data.AnalyticsManager
import app.analytics.data.ResultCallback
import app.analytics.data.SubscriptionDataManager
import app.models.UserSettings
import app.util.Utilities
import com.tech.analytics.R

internal class SuperFollowCallback internal constructor(
    private val context: Context
) : ResultCallback {
    override fun onResult(userSettings: UserSettings?) {
        // The dialog is hidden before branching, so it closes on both outcomes.
        Utilities.hideProgressDialog()
        if (userSettings != null) {
            SubscriptionDataManager.openSubscriptionScreen(
                context,
                AnalyticsManager.SubscriptionPageSource.SUPER_FOLLOW
            )
        } else {
            Utilities.showToast(
                context, R.string.message_text_not_available, Toast.LENGTH_SHORT
            )
        }
    }
}
