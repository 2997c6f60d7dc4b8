/*
 * Robolectric tests of the settings screen, reached from the profile tab's settings button once
 * the status and login are in place. They cover: back, restoring purchases with and without a
 * valid store signature, the terms and privacy pages, logout and its retries, and the support row
 * the backend can turn off. Each test calls settings() first, which waits for the status model and
 * the session response. Buttons below it assume both are loaded.
 */
package com.tech.analytics

import android.os.SystemClock
import android.view.View
import app.analytics.data.SessionPrefs
import app.analytics.data.SubscriptionDataManager
import com.android.vending.billing.InAppBillingService
import com.google.firebase.analytics.FirebaseAnalytics
import com.tech.analytics.activity.GenericWebViewActivity
import com.tech.analytics.activity.MainActivity
import com.tech.analytics.activity.SettingsActivity
import com.tech.analytics.activity.WelcomeActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import zendesk.support.requestlist.RequestListActivity

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val app = TestApp()

    /** Opens the settings with the profile tab's settings button, once the status is loaded. */
    private fun settings(): SettingsActivity {
        // The signIn intent launches the main screen as a signed-in user.
        val main = app.launch<MainActivity>(app.signIn())
        // the status is loaded and the app has signed in to the backend (FirebaseLoginTask at start)
        assertTrue(app.waitFor { SubscriptionDataManager.subscriptionStatusModel != null && SessionPrefs.sessionResponse != null })
        // The settings button is on the profile tab, the main screen's first tab.
        main.findViewById<View>(R.id.button_settings).performClick()
        // The intent the button started is launched as the settings screen.
        return app.launch(app.started(main))
    }

    private fun click(settings: SettingsActivity, id: Int) = settings.findViewById<View>(id).performClick()

    @Test
    fun backClosesTheScreen() {
        val settings = settings()
        click(settings, R.id.button_back)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun restoreFindsNothingAndTakesNoPurchaseWithoutTheStoreSignature() {
        val settings = settings()
        click(settings, R.id.constraint_layout_restore_purchases)
        // With no purchases in the store, restore answers with the no-restore dialog.
        assertTrue(app.waitFor { app.dialogText() == settings.getString(R.string.restore_dialog_no_restore) })
        // Dismissing it is needed for the later assertNull on dialogText to see no dialog.
        ShadowDialog.getLatestDialog().dismiss()

        // The recorded events are cleared, so single below finds only this restore's error.
        val events = FirebaseAnalytics.getInstance(settings).events.apply { clear() }
        // A purchase with a bad signature is added to the store, so the second restore gets a
        // verification failure.
        InAppBillingService.recordPurchase("subs", JSONObject().put("productId", "premium_monthly").put("purchaseToken", "t").toString(), "forged")
        click(settings, R.id.constraint_layout_restore_purchases)
        // The failure shows as a cannot_purchase toast, with no dialog.
        assertTrue(app.waitFor { ShadowToast.getTextOfLatestToast() == settings.getString(R.string.cannot_purchase) })
        assertNull(app.dialogText())
        // The failed restore is logged as an in-app error.
        assertEquals("Error refreshing inventory. (response: -1003:Purchase signature verification failed)",
            events.single { it.name == "inapp_error" }.params!!.getString("desc"))
    }

    @Test
    fun termsAndPrivacyOpenTheSessionsPages() {
        val settings = settings()
        // Each triple is the row, the URL the web page is opened on, and the subtitle string it is
        // given.
        for ((row, url, subtitle) in listOf(Triple(R.id.constraint_layout_term_of_use, "https://example.com/terms", R.string.terms_of_use_subtitle),
            Triple(R.id.constraint_layout_privacy_policy, "https://example.com/privacy", R.string.pp_subtitle))) {
            click(settings, row)
            val page = app.started(settings)
            assertEquals(GenericWebViewActivity::class.java.name, page.component!!.className)
            assertEquals(url, page.getStringExtra("url"))
            assertEquals(settings.getString(subtitle), page.getStringExtra("subtitle"))
        }
    }

    @Test
    fun logoutLeavesForTheWelcomeScreen() {
        val settings = settings()
        click(settings, R.id.constraint_layout_logout)
        // Logout starts the welcome screen and closes settings.
        assertEquals(WelcomeActivity::class.java.name, app.started(settings).component!!.className)
        assertTrue(settings.isFinishing)
        // The stored user pk is cleared on logout.
        assertNull(SessionPrefs.getUserPk())
        val next = app.launch(MainActivity::class.java)
        // Opening the main screen without a session shows the try-again toast and none of the
        // account's data.
        assertTrue(app.waitFor { ShadowToast.getTextOfLatestToast() == next.getString(R.string.attribution_error_plz_try_again) })
        assertFalse(StartApp.texts(next.window.decorView).contains("Mia Example"))
    }

    @Test
    fun failedLogoutIsTriedFourTimesOver18SecondsThenReported() {
        val settings = settings()
        // With the server stopped, every logout request fails.
        app.server.stop()
        val start = SystemClock.uptimeMillis()
        click(settings, R.id.constraint_layout_logout)
        var steps = 0
        // The loop is capped at 100 steps of 500 ms, which is 50 s of looper time, while waiting
        // for the error dialog.
        while (app.dialogText() == null && steps++ < 100) {
            app.idle(500)
            // Real sleep gives work on other threads time to run between steps of the paused
            // clock.
            Thread.sleep(30)
        }
        assertEquals(settings.getString(R.string.error_warning), app.dialogText())
        // The dialog may only come after at least 18 s of uptime: four tries spread over 18
        // seconds.
        assertTrue(SystemClock.uptimeMillis() - start >= 18_000)
    }

    @Test
    fun supportOpensTheRequestList() {
        val settings = settings()
        // Support is shown when the status leaves it on.
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.constraint_layout_support).visibility)
        click(settings, R.id.constraint_layout_support)
        assertEquals(RequestListActivity::class.java.name, app.started(settings).component!!.className)
    }

    @Test
    fun supportIsHiddenWhenTheBackendTurnsItOff() {
        // The flag is set in the status data before settings() loads it, so the row is GONE from
        // the start.
        app.data.getJSONObject("status").getJSONObject("supportInfo").put("isSupportEnabled", false)
        assertEquals(View.GONE, settings().findViewById<View>(R.id.constraint_layout_support).visibility)
    }
}
