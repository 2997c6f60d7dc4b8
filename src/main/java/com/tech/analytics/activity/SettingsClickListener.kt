/*
 * Handles taps on the settings screen's rows, choosing the action from the integer kind that
 * SettingsActivity passed in. Kind 1 starts a restore only when none is running, the terms and
 * privacy rows open their links in GenericWebViewActivity, and kind 4 opens the support request
 * list.
 */
package com.tech.analytics.activity

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.tech.analytics.R
import app.analytics.data.SessionPrefs
import app.util.Utilities
import zendesk.support.requestlist.RequestListActivity

class SettingsClickListener(
    private val kind: Int,
    private val owner: SettingsActivity
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Kinds 0 through 4 are the only ones handled. Any other value throws.
        when (kind) {
            0 -> owner.finish()
            1 -> {
                // The flag is set before startIAP runs, so repeated taps are ignored until
                // initIAB's failure or no-purchase paths clear it.
                if (!owner.isRestoreInProgress) {
                    owner.isRestoreInProgress = true
                    owner.startIAP()
                }
            }
            2 -> {
                val response = SessionPrefs.sessionResponse
                if (response != null) {
                    val termsUrl = response.termsUrl
                    // The web page opens only when a session response exists and its terms URL is
                    // non-empty. In every other case the user gets a short error toast.
                    if (!termsUrl.isNullOrEmpty()) {
                        val intent = Intent(owner, GenericWebViewActivity::class.java)
                        val response2 = SessionPrefs.sessionResponse!!
                        intent.putExtra("url", response2.termsUrl)
                        intent.putExtra("subtitle", owner.getString(R.string.terms_of_use_subtitle))
                        owner.startActivity(intent)
                    } else {
                        Utilities.showToast(owner, R.string.error_warning, Toast.LENGTH_SHORT)
                    }
                } else {
                    Utilities.showToast(owner, R.string.error_warning, Toast.LENGTH_SHORT)
                }
            }
            3 -> {
                val response = SessionPrefs.sessionResponse
                if (response != null) {
                    val privacyUrl = response.privacyPolicyUrl
                    // Same checks as the terms row, but using the privacy policy URL and its own
                    // subtitle.
                    if (!privacyUrl.isNullOrEmpty()) {
                        val intent = Intent(owner, GenericWebViewActivity::class.java)
                        val response2 = SessionPrefs.sessionResponse!!
                        intent.putExtra("url", response2.privacyPolicyUrl)
                        intent.putExtra("subtitle", owner.getString(R.string.pp_subtitle))
                        owner.startActivity(intent)
                    } else {
                        Utilities.showToast(owner, R.string.error_warning, Toast.LENGTH_SHORT)
                    }
                } else {
                    Utilities.showToast(owner, R.string.error_warning, Toast.LENGTH_SHORT)
                }
            }
            4 ->
            // Show the support request list.
                RequestListActivity.builder().show(owner)
            else -> throw NullPointerException()
        }
    }
}
