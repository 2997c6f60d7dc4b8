/*
 * When any dialog button is pressed, starts the welcome screen from the main activity and then
 * finishes the main activity. Pressing back on the welcome screen therefore does not return to it.
 */
package com.tech.analytics.util

import android.content.DialogInterface
import android.content.Intent
import com.tech.analytics.activity.MainActivity
import com.tech.analytics.activity.WelcomeActivity

/**
 * The "Start" button of the not-signed-in dialog: opens the welcome screen, which leads to sign-in,
 * and closes the main screen. After sign-in a new main screen is started.
 */
class WelcomeStartListener(private val activity: MainActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.startActivity(Intent(activity, WelcomeActivity::class.java))
        activity.finish()
    }
}
