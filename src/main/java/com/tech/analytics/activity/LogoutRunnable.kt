/*
 * Each instance is one step of a settings-screen logout, chosen by kind when it is made and
 * carried out whenever run() is called, so success, failure and retry can each be posted as a
 * Runnable.
 */
package com.tech.analytics.activity

import android.content.Intent
import app.analytics.data.SessionPrefs
import app.util.Utilities
import com.tech.analytics.R
import com.tech.analytics.data.ModelLoader

/**
 * The steps of a logout from the settings screen. Kind 0: the backend logged out, so the signed-in
 * account is forgotten and the welcome screen replaces every open screen. Kind 1: the last attempt
 * failed, so the user is told. Kind 2: another attempt with the screen's logout listener, unless
 * the screen is gone.
 */
class LogoutRunnable(private val kind: Int, private val activity: SettingsActivity) : Runnable {
    override fun run() {
        // A kind other than 0, 1 or 2 does nothing.
        when (kind) {
            0 -> {
                Utilities.hideProgressDialog()
                SessionPrefs.setUserPk(null)
                val intent = Intent(activity, WelcomeActivity::class.java)
                // Clearing the task means back cannot return to the settings screen or to any
                // screen opened while signed in.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                activity.startActivity(intent)
                activity.finish()
            }
            1 -> {
                Utilities.hideProgressDialog()
                activity.showAlertDialog(activity.getString(R.string.error_warning))
            }
            2 -> {
                val listener = activity.logoutListener
                if (!activity.isDestroyed && listener != null) {
                    ModelLoader.logout(listener)
                }
            }
        }
    }
}
