/*
 * Built with the backend's answer and error, then run on the UI thread to close the progress
 * dialog, clear the settings screen's restore flag and report the result.
 */
package com.tech.analytics.activity

import app.analytics.data.SubscriptionChangedEvent
import app.util.Utilities
import com.tech.analytics.R
import com.tech.analytics.api.ApiError
import com.tech.analytics.models.VerificationResponse
import org.greenrobot.eventbus.EventBus

/**
 * Ends a restore on the UI thread. Only a purchase the backend answers as valid is restored: then
 * the screens that wait for a subscription are told (sticky, so a stopped main screen gets it when
 * it comes back). Anything else shows the backend's error, or the generic one.
 */
class SettingsRestoreTask(
    private val activity: SettingsActivity,
    private val model: VerificationResponse?,
    private val error: ApiError?
) : Runnable {
    override fun run() {
        Utilities.hideProgressDialog()
        activity.isRestoreInProgress = false
        // A null model, or one that is not valid, counts as a failure even when there is no error;
        // the generic warning then shows.
        if (model != null && model.isValid) {
            EventBus.getDefault().postSticky(SubscriptionChangedEvent())
            activity.showAlertDialog(activity.getString(R.string.restore_dialog_restored))
        } else {
            activity.showAlertDialog(error?.message ?: activity.getString(R.string.error_warning))
        }
    }
}
