/*
 * Runs the data layer end to end on the signed-in application against the test backend. It covers
 * the refresh at session start and its EventBus notifications, pull-to-refresh on one tab,
 * timer-driven reloads, on-demand model loads with a cache fallback, backend actions, the periodic
 * status update and the login hand-off the backend can demand. Most tests start from main, which
 * signs in and waits until the tabs show the account. Backend state is then changed through
 * app.post or app.data, and the screen is polled with app.waitFor, since loads run on other
 * threads.
 */
package com.tech.analytics

import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.analytics.attribution.model.FollowResponse
import app.analytics.data.*
import app.models.RefreshData
import app.models.UserSettings
import com.tech.analytics.activity.LoginActivity
import com.tech.analytics.activity.MainActivity
import com.tech.analytics.config.ActionConfigParser
import com.tech.analytics.data.ModelLoader
import com.tech.analytics.managers.*
import com.tech.analytics.models.*
import com.tech.analytics.session.AppSession
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Collections

/** The data layer: refreshes, model loads, the cache, backend actions and status updates, end to end against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    @get:Rule
    val app = TestApp()

    /**
     * Collects refresh notifications in arrival order, from whichever thread posts them, into a
     * synchronized list.
     */
    class Recorder {
        val events: MutableList<String> = Collections.synchronizedList(ArrayList())
        /**
         * The end waits until this is set and holds: the last step holds the loader thread that
         * then posts the end, so the end is neither stored nor sent before. The backend stand-in
         * answers at once, a real network is slower than the first progress tick.
         */
        @Volatile var endWaitsFor: (() -> Boolean)? = null
        @Subscribe fun start(e: RefreshDidStartNotification) { events.add("start") }
        // Priority 1 puts this handler ahead of default-priority subscribers in the same thread
        // mode.
        @Subscribe(priority = 1) fun step(e: RefreshProgressUpdateNotification) {
            val deadline = System.currentTimeMillis() + 10_000
            // Only the 100 step waits, polling every 10 ms until endWaitsFor says yes or 10 s
            // pass; while endWaitsFor is null, the comparison with true keeps it waiting the full
            // 10 s.
            while (e.progressUpdate.targetValue == 100.0 && endWaitsFor?.invoke() != true && System.currentTimeMillis() < deadline) Thread.sleep(10)
            // Progress is recorded as the text of a Double, so 100 becomes "100.0".
            events.add("" + e.progressUpdate.targetValue)
        }
        @Subscribe fun end(e: RefreshDidEndNotification) { events.add("end") }
    }

    /**
     * All texts on the screen in view order, as StartApp collects them.
     */
    private fun texts(main: MainActivity) = StartApp.texts(main.window.decorView)
    /**
     * True when the value directly follows the label among the texts, as a count follows its label
     * on a tab.
     */
    private fun shows(main: MainActivity, label: String, value: String) = texts(main).zipWithNext().contains(label to value)

    /** Signs in, opens the main screen, waits until its tabs show the account and closes the tutorial. */
    private fun main(created: () -> Unit = {}, launched: (MainActivity) -> Unit = {}): MainActivity = app.launch(MainActivity::class.java, app.signIn(), created).also { main ->
        launched(main)
        // At the start the backend serves two accounts not followed back plus the follower event,
        // and the other tests look for these to change.
        assertTrue(app.waitFor { shows(main, "Not followed back by you", "2") && texts(main).any { it.startsWith("Carla Ruiz started") } })
        main.closeTutorialButton.performClick()
    }

    @Test
    fun sessionStartRefreshReportsProgressAndEnds() {
        // Registered before main, so the first notification of the session-start refresh is not
        // missed.
        val recorder = Recorder().also { EventBus.getDefault().register(it) }
        val percent = Regex("\\d+%")
        lateinit var title: TextView
        main { launched ->
            title = launched.swipe_refresh_layout.circleLoadingLayout!!.findViewById(R.id.circleLoadingTitle)
            // The end is held back until the loading title shows a percent, so the screen has
            // drawn progress before the end arrives.
            recorder.endWaitsFor = { title.text.matches(percent) }
        }
        // matches needs the whole title to be digits followed by a percent sign, for example
        // "45%".
        assertTrue(app.waitFor { "end" in recorder.events && title.text.matches(percent) })
        EventBus.getDefault().unregister(recorder)
        // Each model's loader thread posts its own progress, so their order varies; the last one to
        // load posts 100 % and then the end.
        val events = recorder.events.toList()
        assertEquals("start", events.first())
        // 100.0 must come after start and before end; indexOf gives -1 when it is missing, which
        // falls outside the range.
        assertTrue(events.indexOf("100.0") in 1 until events.indexOf("end"))
    }

    @Test
    fun pullToRefreshReloadsTheSelectedTabOnly() = pullReloadsTheSelectedTabOnly(main())

    @Test // a fast backend or a slow device: the session refresh has ended, and both its sticky events wait, when the screen registers in onStart
    fun pullToRefreshWorksWhenTheSessionRefreshEndedBeforeTheScreenStarted() = pullReloadsTheSelectedTabOnly(main(created = {
        assertTrue(app.waitFor { EventBus.getDefault().getStickyEvent(RefreshDidEndNotification::class.java) != null })
    }))

    /**
     * Shared by both pull tests: after the session refresh the backend changes two lists, only tab
     * 3 is pulled, and only that tab's content changes.
     */
    private fun pullReloadsTheSelectedTabOnly(main: MainActivity) {
        // A pull while a refresh runs does nothing: the screen's session refresh has to end first.
        val refreshing = MainActivity::class.java.getDeclaredField("isRefreshing").apply { isAccessible = true }
        // isRefreshing is read by reflection and polled until it is false, since a pull during a
        // refresh is ignored.
        assertTrue(app.waitFor { refreshing.get(main) == false })
        app.post("/action/superFollowUsers", JSONObject().put("user_pks", JSONArray().put(2)))
        // Following user 3 would lower the not-followed-back count to 1 on a reload, so a count
        // still at 2 below shows that tab was not reloaded.
        app.post("/action/userFollow", JSONObject().put("userId", 3))
        // The tab selected here is the one the pull reloads, and the follower event text
        // disappears from it after the reload.
        main.tab_layout_navigation_bar.getTabAt(3)!!.select()
        // The pull's end: SwipeRefreshLayout calls the listener the screen set.
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(main.swipe_refresh_layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(app.waitFor { texts(main).none { it.startsWith("Carla Ruiz started") } })
        assertTrue(shows(main, "Not followed back by you", "2"))
    }

    @Test
    fun refreshedModelsReachTheTabs() {
        val main = main()
        app.post("/action/userFollow", JSONObject().put("userId", 3))
        // Fires the timer job at once with a request that names only the not-followed-back list,
        // so only that model reloads.
        OnTimerFireJob(ReasonedRequest().apply { data = RefreshData(listOf(InstagramResourceIdentifier.usersNotFollowedBySelfBack)) }).fire()
        // After following user 3, the count drops from 2 to 1.
        assertTrue(app.waitFor { shows(main, "Not followed back by you", "1") })
    }

    @Test
    fun modelsLoadOnDemandAndFromTheCacheWhenTheServerIsDown() {
        // Two cache keys: a profile search for ann, and the lostFollowers list, which takes no
        // argument.
        val keys = listOf(DataRequests.key(InstagramResourceIdentifier.profileSearch, "ann"), DataRequests.key(InstagramResourceIdentifier.lostFollowers, null))
        app.serverLogin()
        var live: List<Triple<InstagramResourceIdentifier, String?, InstagramDataModel>>? = null
        // load answers once with one triple per key, in key order: the resource, its argument and
        // its model.
        ModelLoader.load(keys) { live = it }
        assertTrue(app.waitFor { live != null })
        assertEquals(listOf("anna.k"), (live!![0].third as SearchUserList).users.map { it.username })
        assertEquals(listOf("dan.m"), (live!![1].third as GenericUserList).users.map { it.userProfile?.username })
        // With the server stopped, the same keys load from the cache that the live load filled.
        app.server.stop()
        var cached: List<Triple<InstagramResourceIdentifier, String?, InstagramDataModel>>? = null
        ModelLoader.load(keys) { cached = it }
        assertTrue(app.waitFor { cached != null })
        assertTrue(cached!!.all { it.third is CachedInstagramModel })
        // The cached models carry the same JSON as the live ones.
        assertEquals(live!!.map { it.third.jsonData }, cached!!.map { it.third.jsonData })
    }

    @Test // server down: the tabs' error toast
    fun serverDownShowsTheTabsErrorToast() {
        val intent = app.signIn()
        // Signing in first and then stopping the server leaves the screen's own loads to fail.
        app.server.stop()
        val main = app.launch<MainActivity>(intent)
        assertTrue(app.waitFor { ShadowToast.getTextOfLatestToast() == main.getString(R.string.attribution_error_plz_try_again) })
    }

    @Test
    fun statusFollowAndLogoutGoThroughTheBackend() {
        var status: UserSettings? = null
        var followed: FollowResponse? = null
        var loggedOut: Boolean? = null
        assertTrue(AppSession.hasUserId()) // TestApp signed this installation in with the backend
        // Three backend calls start together, and the test then waits once for all three
        // callbacks.
        OpenSubscriptionScreenCoroutine { status = it }.run()
        // The follow job reports through the callback registered under its holder's key f, and
        // that callback is removed once used, as checked at the end.
        DataManager.instance.followCallbacks["f"] = { response, _ -> followed = response }
        FollowActionJob(FollowActionHolder(3, "f")).execute()
        ModelLoader.logout { loggedOut = it }
        assertTrue(app.waitFor { status != null && followed != null && loggedOut != null })
        // The status lists three subscription ids in this order, with no active subscription.
        assertEquals(listOf("premium_weekly", "premium_monthly", "premium_yearly"), status!!.subscriptionIds())
        assertFalse(status!!.isSubscribed)
        assertTrue(followed!!.isFollowing && loggedOut!!)
        assertFalse(DataManager.instance.followCallbacks.containsKey("f"))
    }

    @Test
    fun periodicStatusUpdateRunsWhileTheAppIsInFront() {
        main()
        // Being in front starts ApiListeningManager's timer, whose update fills the subscription
        // status without the test calling it.
        assertTrue(InstafracApplication.isAppInForeground() && ApiListeningManager.timer != null)
        assertTrue(app.waitFor { SubscriptionDataManager.subscriptionStatusModel?.subscriptionIds()?.size == 3 })
    }

    @Test
    fun actionRequiredByTheBackendOpensTheLoginScreen() {
        val main = main()
        // Marking the session invalid in the backend data makes a later status update require
        // action, and the screen then starts LoginActivity.
        app.data.put("instagram_session_valid", false)
        assertTrue(app.waitFor { shadowOf(main).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name })
        // The action config reaches the login screen as a JSON string extra, which
        // ActionConfigParser turns back into an object.
        val config = ActionConfigParser.parse(shadowOf(main).nextStartedActivity.getStringExtra("jsActionRequiredConfig")!!)
        assertTrue(config!!.isActionRequired)
    }
}
