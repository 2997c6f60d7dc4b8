/*
 * Runs sign-in in a web view beneath onboarding pages. onCreate wires the pager, the page
 * callbacks, the script interface and the hint timer, then loads the sign-in page in a coroutine
 * tied to the screen's job. LoginCallback keeps navigation on the sign-in host and restarts the
 * hint timer after each page. LoginJSInterface passes the result from the script's thread to the
 * UI thread.
 */
package com.tech.analytics.activity

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.analytics.data.SessionPrefs
import app.ui.callbacks.ConfirmDialogRunnable
import app.ui.callbacks.HideProgressTask
import app.ui.callbacks.HideTriangleRunnable
import app.ui.callbacks.LoginFinishTask
import app.ui.callbacks.LoginTouchListener
import app.ui.callbacks.LoginTriangleRunnable
import app.ui.callbacks.LoginWebLoadContinuation
import app.ui.callbacks.OnboardingPageList
import app.ui.callbacks.ShowProgressRunnable
import app.ui.callbacks.SuspendContinuation
import com.tech.analytics.R
import com.tech.analytics.config.ActionConfigParser
import com.tech.analytics.config.models.jsActionRequiredConfig
import com.tech.analytics.managers.ActionQueueManager
import com.tech.analytics.util.InstagramWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Sign-in screen: the onboarding pages above, the sign-in service's page in the web view below.
 * The page reports its result through the JavaScript interface "LoginJSInterface":
 * loginSucceeded(userPk) stores the signed-in account and finishes into the main screen,
 * loginFailed() only takes the progress away so the page can be tried again. A hint pointing at the
 * page shows when the user has not touched it for triangleDelay ms.
 * Extra "jsActionRequiredConfig": the JSON config of a backend action that sent the user here.
 */
class LoginActivity : BaseActivity() {

    /** The web view's page callbacks: progress while a page loads, a confirm before leaving the service. */
    class LoginCallback(val activity: LoginActivity) : WebViewClient() {
        /**
         * Web view callbacks arrive on the UI thread, so the runnables run directly instead of
         * being posted.
         */
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            HideTriangleRunnable(this).run()
            ShowProgressRunnable(this).run()
        }

        /**
         * Removing before posting keeps at most one hint pending, shown triangleDelay ms after the
         * last page finished. Once onDestroy clears handler, these calls do nothing.
         */
        override fun onPageFinished(view: WebView, url: String?) {
            activity.hideProgress()
            activity.handler?.removeCallbacks(activity.triangleRunnable)
            activity.handler?.postDelayed(activity.triangleRunnable, activity.triangleDelay)
        }

        /**
         * Pages on the sign-in host load normally. A link to another host first asks for
         * confirmation; returning true cancels the original navigation, so only the confirm action
         * loads it, into this same view.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            if (request.url.host == Uri.parse(activity.signInUrl).host) {
                return false
            }
            ConfirmDialogRunnable(this) { view.loadUrl(request.url.toString()) }.run()
            return true
        }
    }

    /** Hands the sign-in result to the tasks that end the progress or the screen. */
    class Holder(val activity: LoginActivity)

    /** Called by the sign-in page's script, on a background thread. */
    class LoginJSInterface(val outer: LoginActivity) {
        @JavascriptInterface
        fun loginSucceeded(userPk: String) {
            // A pk that is not a whole number, for example "12a", counts as a failed sign-in;
            // "12345" becomes 12345.
            val pk = userPk.toLongOrNull()
            if (pk == null) {
                loginFailed()
                return
            }
            // The pk and the flag are set before the finish task is posted, so both are in place
            // when it runs. loginSuccessful is volatile because this runs on the script's thread.
            SessionPrefs.setUserPk(pk)
            outer.loginSuccessful = true
            // The action that sent the user here is done, so a later one may open a screen again.
            if (outer.actionRequiredConfig != null) {
                ActionQueueManager.setActionHandled(false)
            }
            outer.runOnUiThread(LoginFinishTask(Holder(outer)))
        }

        @JavascriptInterface
        fun loginFailed() {
            outer.runOnUiThread(HideProgressTask(Holder(outer)))
        }
    }

    var handler: Handler? = null
    lateinit var triangleRunnable: Runnable
    val triangleDelay: Long = 5000

    @Volatile
    private var loginSuccessful = false
    private var actionRequiredConfig: jsActionRequiredConfig? = null
    private val job = Job()
    /**
     * Built on every read, so it follows the current SessionPrefs.serverUrl with /login appended.
     */
    internal val signInUrl: String get() = SessionPrefs.serverUrl + "/login"

    fun isLoginSuccessful(): Boolean = loginSuccessful

    /** Back to the state before a sign-in step: no progress, and no hint waiting to show. */
    fun resetProgress() {
        handler?.removeCallbacks(triangleRunnable)
        hideProgress()
    }

    fun hideProgress() {
        findViewById<LinearLayout>(R.id.linearLayoutProgress).visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Null when the screen was opened without that extra.
        actionRequiredConfig = intent.getStringExtra("jsActionRequiredConfig")?.let { ActionConfigParser.parse(it) }
        SessionPrefs.setLoginPending(true)

        val pages = OnboardingPageList(this)
        findViewById<ViewPager>(R.id.view_pager_login_features).adapter =
            object : FragmentPagerAdapter(supportFragmentManager) {
                override fun getItem(position: Int): Fragment = pages[position]
                override fun getCount(): Int = pages.size
            }

        // The interface is created first because the hint runnable takes it. The handler uses the
        // main looper, so the hint runs on the UI thread.
        val jsInterface = LoginJSInterface(this)
        handler = Handler(Looper.getMainLooper())
        triangleRunnable = LoginTriangleRunnable(jsInterface)

        val webView = findViewById<InstagramWebView>(R.id.myWebView)
        webView.webViewClient = LoginCallback(this)
        // The name must match the one the sign-in page's script calls.
        webView.addJavascriptInterface(jsInterface, "LoginJSInterface")
        webView.setOnTouchListener(LoginTouchListener(this))

        // Runs on the main dispatcher under job, so leaving the screen cancels the load.
        CoroutineScope(Dispatchers.Main + job).launch(block = LoginWebLoadContinuation(SuspendContinuation(this, signInUrl)))
        // The first hint is scheduled at once, before any page has finished; onPageFinished later
        // restarts the wait.
        handler?.postDelayed(triangleRunnable, triangleDelay)
    }

    override fun onDestroy() {
        // Nulling handler makes later page callbacks skip scheduling the hint on a destroyed
        // screen.
        handler?.removeCallbacks(triangleRunnable)
        handler = null
        job.cancel()
        super.onDestroy()
    }
}
