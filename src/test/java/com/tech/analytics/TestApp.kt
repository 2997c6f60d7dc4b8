/*
 * Rule holding each test's server and app state. data is parsed when the rule is built, handed to
 * the edit lambda in before(), and then given to BackendServer, whose port every URL uses.
 * Activities started through launch are kept in controllers; after() destroys them in reverse
 * order and resets the static timers, subscription fields, queued actions and sticky events one by
 * one, so no state leaks into the next test. signIn, launch and buy drive the app from outside,
 * and waitFor and idle run the main looper so that answers from network threads get applied.
 */
package com.tech.analytics

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import app.analytics.data.DataManager
import app.analytics.data.SessionPrefs
import app.analytics.data.SubscriptionDataManager
import com.adjust.sdk.AdjustFactory
import com.android.vending.billing.InAppBillingService
import com.squareup.picasso.PicassoProvider
import com.tech.analytics.activity.LoginActivity
import com.tech.analytics.activity.MainActivity
import com.tech.analytics.data.ModelLoader
import com.tech.analytics.managers.ActionQueueManager
import com.tech.analytics.managers.ApiListeningManager
import com.tech.analytics.managers.RefreshManager
import com.tech.analytics.models.SubscriptionPurchaseRequest
import com.tech.analytics.session.AppSession
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import server.BackendServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Shared test helper, a JUnit rule (`@get:Rule val app = TestApp()`): before each test it starts
 * the backend stand-in (server.BackendServer) on a free port with the shipped account data
 * (stubs/server/account.json, changeable first through [edit]), points the app at it
 * (SessionPrefs.serverUrl) and installs Picasso's provider, which Robolectric doesn't start.
 * [signIn] signs in as the sign-in page does; [launch] starts activities; [waitFor] lets the
 * backend's answers (they arrive on network threads) reach the main thread, within a deadline. After each test it
 * destroys the launched activities, stops the app's process-wide timers and state, and the server.
 */
class TestApp(private val edit: (JSONObject) -> Unit = {}) : ExternalResource() {
    // The edit lambda gets this same object before the server is built from it.
    val data = JSONObject(File(BackendServer.DATA_FILE).readText())
    lateinit var server: BackendServer
    // Stays 0 until before() stores the port start() returned.
    var port = 0
    // Only controllers made by launch are listed, and only these are destroyed by after().
    private val controllers = ArrayList<ActivityController<*>>()

    /** The signed-in account's pk in the data file. */
    val userPk: Long get() = data.getLong("me")

    override fun before() {
        // Edits run before the server exists, so it starts with the test's data.
        edit(data)
        server = BackendServer(data)
        // The port start returns is used for the server URL, Adjust's base URL and post().
        port = server.start()
        SessionPrefs.serverUrl = "http://127.0.0.1:$port"
        // Adjust's packages go to this machine (where they fail), not to Adjust's servers.
        AdjustFactory.setBaseUrl("https://127.0.0.1:$port")
        // The Application's own backend sign-in ran before this rule, against the default address.
        val session = CountDownLatch(1)
        // Authenticates again against the new address and waits at most 10 s; the await result
        // isn't checked.
        AppSession.authenticate { session.countDown() }
        session.await(10, TimeUnit.SECONDS)
        // Registers Picasso's provider, which Robolectric doesn't start, so image loading can
        // initialise.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    override fun after() {
        // Destroys later activities first; runCatching keeps one that fails to tear down from
        // stopping the rest.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        // The listening timer is cancelled and its fields nulled, so the next test's app starts a
        // fresh one.
        ApiListeningManager.timer?.cancel()
        ApiListeningManager.timer = null
        ApiListeningManager.isEnabled = null
        // Then each subscription field goes back to its starting value: no status, inventory or
        // helper, and the idle state.
        SubscriptionDataManager.onAppGotoBackground()
        // MainActivity's start of the status timer holds for the app's process; each test starts as a new process.
        ReflectionHelpers.setStaticField(SubscriptionDataManager::class.java, "isStartedFromMain", null)
        SubscriptionDataManager.subscriptionStatusModel = null
        SubscriptionDataManager.inventory = null
        SubscriptionDataManager.state = SubscriptionDataManager.STATE_IDLE_0
        SubscriptionDataManager.helper = null
        InAppBillingService.reset()
        RefreshManager.progressAnimator?.stopTimer()
        // Drains the action queue and clears its handled flag so no action carries over.
        while (ActionQueueManager.pollAction() != null) Unit
        ActionQueueManager.setActionHandled(false)
        // Runs what the teardown posted before sticky events are dropped and the server stops.
        idle()
        EventBus.getDefault().removeAllStickyEvents()
        server.stop()
    }

    /**
     * Signs in as the sign-in page does: opens LoginActivity, checks the data file's account at
     * POST /login and hands the pk to LoginActivity's JS interface. Returns the intent the login
     * screen then starts (MainActivity, isComingFromLogin).
     */
    fun signIn(): Intent {
        // The login activity is tracked by launch and destroyed in after().
        val login = launch(LoginActivity::class.java)
        LoginActivity.LoginJSInterface(login).loginSucceeded(serverLogin())
        idle()
        // Null if the login screen started nothing.
        return shadowOf(login).nextStartedActivity
    }

    /** The sign-in page's POST /login with the data file's account, after which the stand-in serves its models; answers the pk. */
    fun serverLogin(): String {
        // Picks the user whose pk equals me; first throws if none does.
        val user = (0 until data.getJSONArray("users").length()).map { data.getJSONArray("users").getJSONObject(it) }
            .first { it.getLong("pk") == userPk }
        // The answer's pk string is what loginSucceeded expects.
        return JSONObject(post("/login", JSONObject().put("username", user.getString("username")).put("password", data.getString("password")))).getString("pk")
    }

    /** Starts an activity as Robolectric's setup() does; [created] runs between its onCreate and onStart. */
    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), type), created: () -> Unit = {}): T {
        // created runs after onCreate and before start, so a test can change state the activity
        // reads from onStart on.
        val controller = Robolectric.buildActivity(type, intent).create()
        controllers.add(controller)
        created()
        // topActivityResumed(true) tells the activity it is the top resumed one before the first
        // idle.
        controller.start().postCreate(null).resume().visible().topActivityResumed(true)
        idle()
        return controller.get()
    }

    /** Launches the activity [intent] names (e.g. the one an activity started). */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(intent: Intent): T = launch(Class.forName(intent.component!!.className) as Class<T>, intent)

    /** Signs in and opens the main screen, once the subscription status has loaded. */
    fun openMain(): MainActivity = launch<MainActivity>(signIn())
        .also { assertTrue(waitFor { SubscriptionDataManager.subscriptionStatusModel != null }) }

    /** Loads the subscription status as the app's timer does, and waits for it. */
    fun loadStatus() {
        // The callback stores the status, and waitFor runs the looper until it lands.
        DataManager.instance.requestStatus { settings, _ -> SubscriptionDataManager.subscriptionStatusModel = settings }
        assertTrue(waitFor { SubscriptionDataManager.subscriptionStatusModel != null })
    }

    /**
     * The account becomes paid as a verified purchase makes it: the stand-in registers the store's
     * token, the app sends the purchase for verification, and the status is loaded again.
     */
    fun buy() {
        // The server records the token first, so the verification request below finds it.
        server.recordPurchase("play-token", "premium_monthly")
        val verified = CountDownLatch(1)
        ModelLoader.sendRequest(SubscriptionPurchaseRequest("page-1", 2, 0, 0, "{}", "play-token", "premium_monthly", "p")) { _, _ -> verified.countDown() }
        // Fails the test if verification doesn't answer within 10 s.
        assertTrue(verified.await(10, TimeUnit.SECONDS))
        // Nulled so loadStatus waits for the new paid status and not the old one.
        SubscriptionDataManager.subscriptionStatusModel = null
        loadStatus()
    }

    /** The intent of the next activity [from] starts (waited for). */
    fun started(from: Activity): Intent {
        var next: Intent? = null
        // The intent is kept inside the condition, because each nextStartedActivity read removes
        // it from the queue.
        assertTrue(waitFor { shadowOf(from).nextStartedActivity?.also { next = it } != null })
        return next!!
    }

    /** The message of the alert on screen; null while none (the progress dialog has none). */
    fun dialogText() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById<TextView>(android.R.id.message)?.text?.toString()?.takeIf { it.isNotEmpty() }

    /** Runs the main thread's messages until [done] holds (at most 30 s); false if it never did. */
    fun waitFor(done: () -> Boolean): Boolean {
        // The deadline uses wall-clock time, since the looper clock never moves here.
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return true
            // The 20 ms sleep gives network threads time to post their answers between passes.
            Thread.sleep(20)
        }
        return false
    }

    /**
     * Runs the main thread's due messages; [ms] > 0 also moves its clock on (delayed messages,
     * animations, frames). waitFor doesn't move the clock: each frame redraws the blurred screen.
     */
    fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /** A plain POST to the backend stand-in; answers the body text. */
    fun post(path: String, body: JSONObject): String {
        // A plain HTTP call made outside the app, on the calling thread.
        val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // inputStream throws for error status codes, which fails the calling test.
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }
}
