/*
 * Walks the sign-in flow through its screens: the main screen's prompt, the welcome screen, the
 * login page in a WebView, and the JavaScript interface that reports success or failure. It also
 * follows the welcome links to the configured terms and privacy pages. Each screen is started from
 * the intent its predecessor queued, taken with nextStartedActivity. app.idle runs the queued work
 * so that posted tasks and dialog clicks finish before the next check.
 */
package com.tech.analytics

import android.content.DialogInterface
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import app.analytics.data.SessionPrefs
import com.tech.analytics.activity.GenericWebViewActivity
import com.tech.analytics.activity.LoginActivity
import com.tech.analytics.activity.MainActivity
import com.tech.analytics.activity.WelcomeActivity
import com.tech.analytics.managers.ConfigManager
import com.tech.analytics.util.AppUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val app = TestApp()

    @Test
    fun startButtonLeadsThroughWelcomeAndSignInToTheMainScreen() {
        // Launched without a sign-in intent, so the tabs' loads run signed out.
        val main = app.launch(MainActivity::class.java)
        // Signed out, the backend serves no account: the tabs' loads fail and show none of it.
        assertTrue(app.waitFor { ShadowToast.getTextOfLatestToast() == main.getString(R.string.attribution_error_plz_try_again) })
        assertFalse(StartApp.texts(main.window.decorView).contains("Mia Example"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the click's posted work so the welcome screen's intent gets queued.
        app.idle()
        val welcome = app.launch<WelcomeActivity>(shadowOf(main).nextStartedActivity)
        welcome.findViewById<View>(R.id.button_welcome_start).performClick()
        val login = app.launch<LoginActivity>(shadowOf(welcome).nextStartedActivity)
        // The features pager holds four pages.
        assertEquals(4, login.findViewById<ViewPager>(R.id.view_pager_login_features).adapter!!.count)
        // The login page is served by the test backend on its own port.
        assertEquals("http://127.0.0.1:${app.port}/login", shadowOf(login.findViewById<WebView>(R.id.myWebView)).lastLoadedUrl)

        // The sign-in page's part.
        val pk = JSONObject(app.post("/login", JSONObject().put("username", "me.analytics").put("password", "secret"))).getString("pk")
        // Calls, with that pk, the same interface the page calls from JavaScript.
        LoginActivity.LoginJSInterface(login).loginSucceeded(pk)
        app.idle()

        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The new main screen is told that it comes from a login.
        assertTrue(next.getBooleanExtra("isComingFromLogin", false))
        assertTrue(AppUtils.isLoggedIn(login) && !SessionPrefs.isLoginPending())
        // All three earlier screens finish, so back cannot return to them.
        assertTrue(main.isFinishing && login.isFinishing && welcome.isFinishing)
    }

    @Test
    fun failedSignInStaysOnThePageAndTheHintWaitsForAnIdlePage() {
        val login = app.launch(LoginActivity::class.java)
        val web = login.findViewById<WebView>(R.id.myWebView)
        // The WebView's client is driven by hand to mark the page as started and finished.
        val client = shadowOf(web).webViewClient
        val progress = login.findViewById<View>(R.id.linearLayoutProgress)
        val hint = login.findViewById<View>(R.id.triangle_constraintlayout)
        // A started page shows the progress view, and a failed login then hides it.
        client.onPageStarted(web, web.url, null)
        assertEquals(View.VISIBLE, progress.visibility)
        LoginActivity.LoginJSInterface(login).loginFailed()
        app.idle()
        assertEquals(View.GONE, progress.visibility)
        // A failure leaves the screen open and the app signed out.
        assertFalse(login.isFinishing || AppUtils.isLoggedIn(login))

        // Once the page has finished, the hint may appear, but only while the page is left
        // untouched.
        client.onPageFinished(web, web.url)
        // The hint waits while the page is touched.
        for ((action, shown) in listOf(MotionEvent.ACTION_DOWN to View.GONE, MotionEvent.ACTION_UP to View.VISIBLE)) {
            // Each touch is dispatched and then 6 s of queued work runs: while pressed the hint
            // stays gone, and after release it shows.
            web.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
            app.idle(6_000)
            assertEquals(shown, hint.visibility)
        }
    }

    @Test
    fun welcomeLinksOpenTheConfiguredPagesAndStartHandsTheActionOn() {
        // Loads the app config from the backend, since the terms and privacy links take their URLs
        // from it.
        ConfigManager.load()
        assertTrue(app.waitFor { SessionPrefs.appConfig != null })
        // An action config handed to the welcome screen must come out unchanged on the intent that
        // the start button sends.
        val action = "{\"isActionRequired\":true}"
        val welcome = app.launch<WelcomeActivity>(
            Intent(RuntimeEnvironment.getApplication(), WelcomeActivity::class.java).putExtra("jsActionRequiredConfig", action)
        )
        val terms = welcome.findViewById<TextView>(R.id.text_view_terms)
        (terms.text as Spanned).getSpans(0, terms.text.length, ClickableSpan::class.java).forEach { it.onClick(terms) }
        // Clicking both spans queues two web page screens; keyed by their url extra, their order
        // does not matter.
        val pages = List(2) { shadowOf(welcome).nextStartedActivity }.associateBy { it.getStringExtra("url") }
        val config = app.data.getJSONObject("config")
        assertEquals(setOf(config.getString("terms_of_use_url"), config.getString("privacy_policy_url")), pages.keys)

        // Opens the privacy page from its queued intent, then checks its title and the URL it
        // loaded.
        val page = app.launch<GenericWebViewActivity>(pages.getValue(config.getString("privacy_policy_url")))
        assertEquals("Privacy Policy", page.findViewById<TextView>(R.id.text_view_web_view_title).text.toString())
        assertEquals(config.getString("privacy_policy_url"), shadowOf(page.findViewById<WebView>(R.id.web_view_generic)).lastLoadedUrl)

        welcome.findViewById<View>(R.id.button_welcome_start).performClick()
        assertEquals(action, shadowOf(welcome).nextStartedActivity.getStringExtra("jsActionRequiredConfig"))
    }
}
