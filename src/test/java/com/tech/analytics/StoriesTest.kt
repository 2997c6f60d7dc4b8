/*
 * Robolectric tests for the story features of the main screen: the own-stories strip and its
 * filter tabs, the viewer badge rows and analysis screen, the viewers list of one story, the
 * incognito tray grid and its story viewer, and the rule that gates swipe-to-refresh. A RuleChain
 * runs TestName outside TestApp, so the test's name is set before TestApp.before calls the
 * data-editing lambda, which can then reshape the account JSON for that test. Tests open
 * MainActivity through app.openMain or app.launch and switch tabs with tab(). They drive work to
 * completion with app.waitFor and app.idle, because server answers arrive on network threads.
 */
package com.tech.analytics

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.analytics.data.SubscriptionChangedEvent
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.tech.analytics.activity.MainActivity
import com.tech.analytics.activity.SearchUserActivity
import com.tech.analytics.activity.StoryViewersActivity
import com.tech.analytics.activity.StoryViewersAnalysisActivity
import com.tech.analytics.activity.UserStoriesActivity
import com.tech.analytics.models.IncognitoReelsTray
import com.tech.analytics.util.customswiperefreshlayout.CustomSwipeRefreshLayout
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** My stories tab, story viewers screens, incognito tab, the story viewer, and pull-to-refresh on the main screen's tabs. */
@RunWith(RobolectricTestRunner::class)
class StoriesTest {
    /**
     * Read inside the TestApp lambda; it holds the method name only because the RuleChain below
     * applies it outside app.
     */
    private val name = TestName()
    /**
     * Edits the account data before the server is built from it; tests not named in the when get
     * the data unchanged.
     */
    val app = TestApp { d ->
        val stories = d.getJSONArray("stories")
        // The keys are this class's method names, so renaming a test silently drops its data edit.
        when (name.methodName) {
            // s1 keeps its like but loses its reply; s3 becomes a video: 3 all, 2 video, 1 liked, 0 replied.
            "ownStoriesFollowTheFilterTabs" -> { stories.getJSONObject(0).remove("replies"); stories.getJSONObject(2).put("media_type", 2) }
            "noStoriesShowTheEmptyView" -> d.put("stories", JSONArray())
            "incognitoGridShowsTheTrayAndSearch" -> d.getJSONObject("status").put("watchAnonymousStoryPromoModeEnabled", true)
        }
    }
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(name).around(app)

    /**
     * nextStarted pops started intents from this application's shadow, which is where the tests
     * read the activities that screens start.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    private fun main(): MainActivity = app.openMain()

    /**
     * Selects navigation tab i and runs due main-thread messages, so the tab's fragment and
     * listeners settle before the caller inspects them; throws if no tab has that index.
     */
    private fun MainActivity.tab(i: Int) {
        findViewById<TabLayout>(R.id.tab_layout_navigation_bar).getTabAt(i)!!.select()
        app.idle()
    }

    /**
     * Gives -1 while the list has no adapter, so waitFor conditions such as count == 3 stay false
     * instead of throwing before data arrives.
     */
    private fun count(list: RecyclerView) = list.adapter?.itemCount ?: -1
    /**
     * Throws when position i has no view holder yet; callers first wait until childCount reaches
     * the expected number.
     */
    private fun row(list: RecyclerView, i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
    private fun texts(v: View) = StartApp.texts(v)
    /**
     * Each call removes and returns the oldest recorded intent, or null; the drain loops empty the
     * queue so the next read is the intent of the following click.
     */
    private fun nextStarted() = shadowOf(context).nextStartedActivity

    /**
     * Opens the story viewer as the grid's tiles do, up to resumed: once its window shows, each idle
     * runs the 5 s story timers through at once (Robolectric's frames move the clock).
     */
    private fun viewer(main: MainActivity, tray: IncognitoReelsTray?, index: Int): ActivityController<UserStoriesActivity> {
        // start() only records the intent; buildActivity then creates UserStoriesActivity from
        // that same intent, so the tray and index reach it through its extras.
        UserStoriesActivity.start(main, tray, index)
        // Stops at resume without visible(). The controller isn't put in TestApp's list, so each
        // caller destroys it itself.
        return Robolectric.buildActivity(UserStoriesActivity::class.java, nextStarted()).create().start().postCreate(null).resume()
    }

    /**
     * single() throws unless the viewer hosts exactly one fragment; the event is placed at x 500,
     * y 100 with down and event time 0.
     */
    private fun tap(viewer: UserStoriesActivity, action: Int) = viewer.supportFragmentManager.fragments.single().requireView()
        .dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 500f, 100f, 0))

    @Test
    fun ownStoriesFollowTheFilterTabs() {
        val view = main().userStoryTabFragment.requireView()
        val strip = view.findViewById<RecyclerView>(R.id.recycler_view_user_stories)
        // Waits for all three stories of the edited data before filtering, so no count is read
        // from a list that is still loading.
        assertTrue(app.waitFor { count(strip) == 3 })
        val tabs = view.findViewById<TabLayout>(R.id.tab_layout_stories)
        // Selects tabs 1, 2, 3 and then 0, counting after each; the edited data gives 2 videos, 1
        // liked and 0 replied, and then 3 for all, which also shows the filter resets.
        val counts = listOf(1, 2, 3, 0).map { tabs.getTabAt(it)!!.select(); app.idle(); count(strip) }
        assertEquals(listOf(2, 1, 0, 3), counts)
    }

    @Test
    fun noStoriesShowTheEmptyView() {
        val view = main().userStoryTabFragment.requireView()
        // The empty view turning visible is the sign that the empty stories array was loaded; the
        // story app bar is hidden along with it.
        assertTrue(app.waitFor { view.findViewById<View>(R.id.empty_view).visibility == View.VISIBLE })
        assertEquals(View.GONE, view.findViewById<View>(R.id.app_bar_layout_story).visibility)
    }

    @Test
    fun storyViewerRowsCarryBadgesAndOpenTheViewersAnalysis() {
        val main = main()
        // Tab 1 shows the same userStoryTabFragment, whose view holds the viewer badge rows.
        main.tab(1)
        val rows = main.userStoryTabFragment.requireView().findViewById<RecyclerView>(R.id.recycler_view_story_viewers_activities)
        // Requiring childCount 4 as well as the adapter count ensures every row has a view holder,
        // which row() needs.
        assertTrue(app.waitFor { count(rows) == 4 && rows.visibility == View.VISIBLE && rows.childCount == 4 })
        // Viewers 2, 3, 4, 6, 7; followers 2, 3, 6; following 2, 4, 5.
        assertEquals(listOf(main.getString(R.string.non_follower_viewers_title), "2"), texts(row(rows, 0)))
        // Row 3 counts viewers not followed back: 3, 6 and 7 give 3. Row 0's 2 above is viewers 4
        // and 7, who don't follow.
        assertEquals(listOf(main.getString(R.string.non_followed_viewers_title), "3"), texts(row(rows, 3)))
        // Unpaid: the row opens the paywall, not the analysis.
        while (nextStarted() != null) Unit
        // The click comes after the drain, so the next intent is the one it starts; idle lets a
        // posted start run.
        row(rows, 1).performClick()
        app.idle()
        assertTrue(nextStarted().component!!.className.contains("Subscription"))

        // Started directly because the unpaid click can't reach it; launch pops its intent at once
        // through nextStarted().
        StoryViewersAnalysisActivity.start(main, StoryViewersAnalysisActivity.storyViewersType())
        val analysis = app.launch<StoryViewersAnalysisActivity>(nextStarted())
        val list = analysis.findViewById<RecyclerView>(R.id.recycler_view_story_viewers)
        // Five entries match the five distinct viewers in the data comment above, and the progress
        // bar must be gone by then.
        assertTrue(app.waitFor { count(list) == 5 && list.visibility == View.VISIBLE })
        assertEquals(View.GONE, analysis.findViewById<View>(R.id.progress_bar).visibility)

        // With analytics a badge row opens the viewers it counts, over all stories (3, 6, 7): not one story's.
        app.buy()
        // No drain is needed: the paywall intent was read earlier and launch consumed the analysis
        // intent, so the next one is this click's.
        row(rows, 3).performClick()
        val viewers = app.launch<StoryViewersActivity>(nextStarted())
        assertTrue(app.waitFor { count(viewers.findViewById(R.id.recycler_view_viewers)) == 3 })
    }

    @Test
    fun viewersAnalysisClosesWithAToastWhenTheBackendFails() {
        // With the server stopped every request fails, and the screen answers by finishing with a
        // toast; the expected message is looked up by its numeric resource id.
        app.server.stop()
        val analysis = app.launch(StoryViewersAnalysisActivity::class.java)
        assertTrue(app.waitFor { analysis.isFinishing })
        assertEquals(analysis.getString(2131755167), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun viewersOfOneStoryFilterAndSearch() {
        // Only the server login is needed, because the screen is launched straight from an intent
        // carrying media_id s1, without MainActivity.
        app.serverLogin()
        val screen = app.launch<StoryViewersActivity>(Intent(context, StoryViewersActivity::class.java).putExtra("media_id", "s1"))
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view_viewers)
        assertTrue(app.waitFor { count(list) == 3 })
        val filters = screen.findViewById<TabLayout>(R.id.tab_layout_viewers_filter)
        filters.getTabAt(1)!!.select() // not following me: 7
        // The count is read right after select() with no idle, so the filter takes effect
        // synchronously.
        assertEquals(1, count(list))
        filters.getTabAt(0)!!.select()
        screen.findViewById<View>(R.id.button_search).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.linear_layout_search).visibility)
        // setText filters the list without any idling; one viewer matches.
        screen.findViewById<EditText>(R.id.edit_text_search_user).setText("ANNA")
        assertEquals(1, count(list))
        // Clearing brings back all three viewers while the search bar stays open; closing then
        // hides the bar.
        screen.findViewById<View>(R.id.button_clear_search).performClick()
        assertEquals(3, count(list))
        screen.findViewById<View>(R.id.button_close_search).performClick()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.linear_layout_search).visibility)
    }

    @Test
    fun tutorialButtonShowsTheTutorial() {
        val main = main()
        main.tab(1)
        main.onBackPressed() // closes the tutorial the session start shows
        assertEquals(View.GONE, main.findViewById<View>(R.id.blurLayout).visibility)
        // The button brings back blurLayout, the overlay the back press just hid.
        main.userStoryTabFragment.requireView().findViewById<View>(R.id.mystories_tutorial_button).performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.blurLayout).visibility)
    }

    @Test
    fun incognitoGridShowsTheTrayAndSearch() {
        // This MainActivity only signs in and loads the subscription status. The second one then
        // builds its tabs with the status already held, so it sees the promo flag set in the data.
        main()
        // The promo title is read when the tab is made, i.e. once the status is held.
        val main = app.launch<MainActivity>(app.signIn())
        main.tab(2)
        val view = main.incognitoModeStoryTabFragment.requireView()
        // The expected title is read by its numeric resource id.
        assertEquals(main.getString(2131755454), view.findViewById<TextView>(R.id.incognito_story_title).text)
        val grid = view.findViewById<RecyclerView>(R.id.recycler_view_incognito_stories)
        // texts(grid) collects every text under the grid, so once both tiles exist the list equals
        // their usernames in tray order.
        assertTrue(app.waitFor { grid.visibility == View.VISIBLE && grid.childCount == 2 })
        assertEquals(listOf("anna.k", "carla.design"), texts(grid))
        while (nextStarted() != null) Unit
        view.findViewById<View>(R.id.button_search).performClick()
        // The search button starts SearchUserActivity; the earlier drain ensures this is the
        // click's own intent.
        assertEquals(SearchUserActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun watchedReelsMoveBehindUnseenOnes() {
        val main = main()
        main.tab(2)
        val fragment = main.incognitoModeStoryTabFragment
        val grid = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view_incognito_stories)
        assertTrue(app.waitFor { grid.childCount == 2 })
        // Unpaid: a tile opens the paywall.
        while (nextStarted() != null) Unit
        // An unpaid tap on the first tile starts the paywall and not the viewer, so the viewer is
        // then opened directly with the fragment's storyModel.
        grid.getChildAt(0).performClick()
        app.idle()
        assertTrue(nextStarted().component!!.className.contains("Subscription"))

        // Index 0 opens the first reel of the tray the grid shows.
        val controller = viewer(main, fragment.storyModel, 0)
        val viewer = controller.get()
        assertTrue("anna.k" in texts(viewer.window.decorView))
        // A tap on the right goes on: anna has one story, so carla's first shows; carla's second stays unseen.
        tap(viewer, MotionEvent.ACTION_DOWN)
        // DOWN and then UP at the same point count as a tap; both carry time 0.
        tap(viewer, MotionEvent.ACTION_UP)
        // Runs the fragment transaction the tap queued, so the next user's story is in place
        // before its texts are read.
        viewer.supportFragmentManager.executePendingTransactions()
        assertTrue("carla.design" in texts(viewer.window.decorView))
        viewer.findViewById<View>(R.id.button_close_story).performClick()
        assertTrue(viewer.isFinishing)
        // Controllers from viewer() aren't tracked by TestApp, so this test tears its own down.
        controller.pause().stop().destroy()
        // Switching away and back makes the grid reload, and it then orders the fully watched reel
        // after the one with an unseen story.
        main.tab(0)
        main.tab(2)
        assertTrue(app.waitFor { texts(grid) == listOf("carla.design", "anna.k") })
    }

    @Test
    fun incognitoGridMadeAgainShowsTheTrayAgain() {
        val main = main()
        main.tab(2)
        val fragment = main.incognitoModeStoryTabFragment
        // Waiting for the adapter ensures the grid was filled once before its view is torn down.
        assertTrue(app.waitFor { fragment.adapter != null })
        // Detaching destroys the fragment's view but keeps the fragment and its fields.
        main.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        EventBus.getDefault().postSticky(SubscriptionChangedEvent()) // updates the tray while the tab has no view
        app.idle()
        // Reattaching creates a new view, and the grid must be filled again from the tray the
        // fragment kept.
        main.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        val grid = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view_incognito_stories)
        assertTrue(app.waitFor { grid.childCount == 2 })
    }

    @Test
    fun holdingAStoryHidesItsOverlays() {
        val main = main()
        main.tab(2)
        val fragment = main.incognitoModeStoryTabFragment
        // storyModel is the tray handed to the viewer; index 1 opens its second reel.
        assertTrue(app.waitFor { fragment.storyModel != null })
        val controller = viewer(main, fragment.storyModel, 1)
        val viewer = controller.get()
        tap(viewer, MotionEvent.ACTION_DOWN) // holding pauses the story
        // visible() comes after the press and attaches the window, so later idling runs frames for
        // the shown screen.
        controller.visible()
        val bars = viewer.findViewById<View>(R.id.linear_layout_progress_bars)
        // Moving the clock 600 ms runs the delayed work the press posted; hidden bars with the
        // activity still open show the hold paused the story instead of moving on.
        app.idle(600)
        assertTrue(app.waitFor { bars.visibility == View.INVISIBLE })
        assertEquals(false, viewer.isFinishing)
        // Releasing shows the bars again with no idle in between.
        tap(viewer, MotionEvent.ACTION_UP)
        assertEquals(View.VISIBLE, bars.visibility)
        controller.pause().stop().destroy()
    }

    @Test
    fun pullToRefreshOnlyWhileTheAppBarIsExpanded() {
        val main = main()
        val swipe = main.findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // Pairs each navigation tab with the app bar in its own fragment; collapsing that bar must
        // disable the shared swipe layout.
        for ((tab, bar) in listOf(0 to R.id.app_bar_layout_profile, 1 to R.id.app_bar_layout_story,
            2 to R.id.app_bar_layout_incognito, 3 to R.id.app_bar_layout_super_follow)) {
            main.tab(tab)
            val appBar = main.findViewById<AppBarLayout>(bar)
            // setExpanded(false, false) collapses without animation; idle delivers the offset
            // change.
            appBar.setExpanded(false, false)
            app.idle()
            assertEquals(false, swipe.isEnabled)
            // (tab + 1) % 4 visits the next tab, wrapping 3 to 0, before returning, so the
            // collapsed state must come from this tab and not from the one left.
            main.tab((tab + 1) % 4)
            main.tab(tab) // the tab's own flag decides again
            assertEquals(false, swipe.isEnabled)
            appBar.setExpanded(true, false)
            app.idle()
            assertEquals(true, swipe.isEnabled)
        }
    }
}
