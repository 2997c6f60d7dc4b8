/*
 * Compares the installed versionCode with the config's and, when the installed one is older, shows
 * a dialog whose button opens the config URL or the store listing.
 */
package com.tech.analytics.managers

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import app.util.Utilities
import com.tech.analytics.R
import com.tech.analytics.models.NativeUpdateConfig

/**
 * Asks the user to update when the config names a newer version than the installed one. A forced
 * update cannot be dismissed; an optional one can be put off.
 */
object NativeUpdateManager {
    fun checkForUpdate(config: NativeUpdateConfig, activity: Activity) {
        // A disabled type or a finishing activity returns before any dialog is built.
        if (config.type == NativeUpdateConfig.Type.disabled || activity.isFinishing) return
        @Suppress("DEPRECATION")
        val installedVersion = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
        // Installed 41 against config 42 shows the dialog; 42 or higher returns.
        if (installedVersion >= config.versionCode) return

        val forced = config.type == NativeUpdateConfig.Type.forced
        val builder = AlertDialog.Builder(activity)
            .setMessage(R.string.native_update_message)
            .setCancelable(!forced)
            .setPositiveButton(R.string.native_update_button) { _, _ ->
                val url = config.url
                // An empty or missing URL falls back to the store listing through
                // Utilities.openMarket.
                if (url.isNullOrEmpty()) {
                    Utilities.openMarket(activity)
                } else {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }
        // Only an optional update gets the Later button; with setCancelable(!forced), a forced
        // dialog has the update button alone and ignores back presses and outside taps.
        if (!forced) {
            builder.setNegativeButton(R.string.native_update_later, null)
        }
        builder.show()
    }
}
