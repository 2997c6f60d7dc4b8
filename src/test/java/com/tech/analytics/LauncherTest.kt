/*
 * Starts the app from its launcher and checks that it lands on MainActivity with the dialog asking
 * to sign in; unlike the other tests, it runs without the TestApp rule.
 */
package com.tech.analytics

import android.widget.TextView
import com.tech.analytics.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Test
    fun launcherOpensMainScreenAndAsksToSignIn() {
        val activity = StartApp.launch()

        assertTrue(activity is MainActivity)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(
            activity.getString(R.string.welcome_to_your_account),
            dialog.findViewById<TextView>(android.R.id.message).text.toString()
        )
    }
}
