/*
 * Robolectric tests of the main screen's profile tab: its header, the analysis and activity lists,
 * where rows and header buttons lead, and how status flags hide or lock rows. ProfileTabScreen
 * holds the shared steps. Its open method signs in, loads the status, launches the main screen and
 * waits for the list. Its rows method reads the shown rows as text. Its started method clears
 * earlier started activities, runs a click and returns what that click started. Two test classes
 * build on it: one with the default data, and one with its own stories aged, two activity rows
 * hidden and one row locked.
 */
package com.tech.analytics

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.analytics.data.AdidStore
import com.google.android.material.tabs.TabLayout
import com.tech.analytics.activity.MainActivity
import com.tech.analytics.activity.SearchUserActivity
import com.tech.analytics.activity.SettingsActivity
import com.tech.analytics.activity.SubscriptionNewOptionsActivity
import com.tech.analytics.activity.UserListActivity
import com.tech.analytics.activity.UserSelfProfileActivity
import com.tech.analytics.activity.UserStoriesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The profile tab (tab 0 of MainActivity) of the signed-in account of the backend stand-in. */
abstract class ProfileTabScreen(@get:Rule val app: TestApp) {
    /**
     * Set only by open(). The view and tabs getters depend on it, so calling them before open()
     * throws UninitializedPropertyAccessException.
     */
    lateinit var main: MainActivity
    /**
     * requireView throws while the fragment has no view, so this is valid only after the main
     * activity is set up.
     */
    val view: View get() = main.userProfileTabFragment.requireView()
    val tabs: TabLayout get() = view.findViewById(R.id.tab_layout_users_posts)

    /**
     * Signs in, opens the main screen and waits until the profile tab shows its list. The status is
     * loaded first: the tab reads its flags (e.g. isAnalysisHidden) once, when its view is made.
     */
    fun open() {
        val intent = app.signIn()
        app.loadStatus()
        main = app.launch(intent)
        // More than three rows means the analysis list has been filled, not just laid out.
        assertTrue(app.waitFor { rows().size > 3 })
    }

    /**
     * Only rows that are shown count, so rows a status flag hides drop out of every list the tests
     * compare.
     */
    private fun shownRows() = view.findViewById<RecyclerView>(R.id.recycler_view_people_activities)
        .let { list -> (0 until list.childCount).map { list.getChildAt(it) } }.filter { it.isShown }

    /** The shown rows as "title count". */
    fun rows(): List<String> = shownRows().map {
        (it.findViewById<TextView>(R.id.text_view_log_title).text.toString() + " " + it.findViewById<TextView>(R.id.text_view_log_count).text).trim()
    }

    /** The activity [click] starts. */
    fun started(click: () -> Unit): Intent {
        val shadow = shadowOf(RuntimeEnvironment.getApplication())
        // nextStartedActivity removes each intent as it reads it. Draining the queue first makes
        // the value returned below the one the click started.
        while (shadow.nextStartedActivity != null) Unit
        click()
        // Idling runs work the click posted, such as a start that waits on the looper.
        app.idle()
        // This is null if the click started nothing; tap and the callers' !! then throw.
        return shadow.nextStartedActivity
    }

    /**
     * Returns only the class name of the started activity, which is enough for header buttons.
     */
    fun tap(id: Int) = started { view.findViewById<View>(id).performClick() }.component!!.className

    /**
     * first throws NoSuchElementException if no shown row carries the title.
     */
    fun tapRow(title: String) = started {
        shownRows().first { it.findViewById<TextView>(R.id.text_view_log_title).text == title }.performClick()
    }

    /**
     * The tab strip is the TabLayout's first child. Clicking its child view selects the tab as a
     * user tap would, listeners included.
     */
    fun selectTab(index: Int) {
        (tabs.getChildAt(0) as ViewGroup).getChildAt(index).performClick()
        app.idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class ProfileTabTest : ProfileTabScreen(TestApp()) {
    /**
     * Each tab has a custom view, and its icon is the view the dot tests watch.
     */
    private fun tabIcon(index: Int) = tabs.getTabAt(index)!!.customView!!.findViewById<ImageView>(R.id.image_view_tab_icon)

    @Test
    fun analysisListShowsHeaderAndRows() {
        open()
        assertEquals("Mia Example", view.findViewById<TextView>(R.id.text_view_username).text.toString())
        assertNotNull(view.findViewById<View>(R.id.frame_layout_user_picture).background)
        assertEquals(View.VISIBLE, tabs.visibility)
        // The default data gives these seven rows in this order. Each row is the title plus count
        // that rows() builds.
        assertEquals(
            listOf("Active stories 2", "Not following you back 2", "Blockers 1", "Unfollowers 1", "Profile viewers 2", "Recent story viewers 5", "Not followed back by you 2"),
            rows()
        )
    }

    @Test
    fun activityTabLoadsEngagementRows() {
        open()
        selectTab(1)
        // Switching tabs loads the activity rows later, so the test waits for the first of them.
        assertTrue(app.waitFor { rows().firstOrNull() == "Gained followers 1" })
        assertEquals(
            listOf("Gained followers 1", "Most / least likes", "Users I stalk 2", "Secret admirers 1", "Deleted comments & likes 2", "Deleted tagged posts 1", "Most / least liked posts"),
            rows()
        )
        // Going back to tab 0 brings the analysis list back.
        selectTab(0)
        assertTrue(app.waitFor { rows().firstOrNull() == "Active stories 2" })
    }

    @Test
    fun rowsOpenTheirListOrThePaywallWhileLocked() {
        open()
        // An open row starts the user list, and the list is told which set to show by the
        // identifier extra.
        val list = tapRow("Not followed back by you")
        assertEquals(UserListActivity::class.java.name, list.component!!.className)
        assertEquals("usersNotFollowedBySelfBack", list.getStringExtra("identifier"))
        // A locked row such as "Blockers" opens the paywall for a non-subscriber.
        assertEquals(SubscriptionNewOptionsActivity::class.java.name, tapRow("Blockers").component!!.className)
    }

    @Test
    fun headerOpensStoryProfileSettingsAndSearch() {
        open()
        // With an active own story, the picture opens the stories screen.
        assertEquals(UserStoriesActivity::class.java.name, tap(R.id.frame_layout_user_picture))
        val profile = started { view.findViewById<View>(R.id.linear_layout_name).performClick() }
        assertEquals(UserSelfProfileActivity::class.java.name, profile.component!!.className)
        // The own profile gets the signed-in account's pk as self_user_pk.
        assertEquals(app.userPk, profile.getLongExtra("self_user_pk", 0))
        assertEquals(SettingsActivity::class.java.name, tap(R.id.button_settings))
        assertEquals(SearchUserActivity::class.java.name, tap(R.id.button_search))
    }

    @Test
    fun dotsShowForNonSubscribers() {
        open()
        val indicator = main.findViewById<TabLayout>(R.id.tab_layout_navigation_bar).getTabAt(0)!!.customView!!.findViewById<View>(R.id.indicatorView)
        // A non-subscriber sees the dot on tab 0's icon and on the navigation bar's indicator.
        assertTrue(app.waitFor { tabIcon(0).visibility == View.VISIBLE && indicator.visibility == View.VISIBLE })
        // Turning the engagement dot off, then opening tab 1, turns it on again.
        AdidStore.setEngagementIndicatorVisible(false)
        selectTab(1)
        assertTrue(app.waitFor { AdidStore.isEngagementIndicatorVisible() && tabIcon(1).visibility == View.VISIBLE })
    }
}

/** With no active own story, and a status that hides two activity rows and locks "Not following you back". */
@RunWith(RobolectricTestRunner::class)
class ProfileTabRulesTest : ProfileTabScreen(TestApp { data ->
    val stories = data.getJSONArray("stories")
    (0 until stories.length()).map { stories.getJSONObject(it) }.filter { it.getLong("owner") == data.getLong("me") }.forEach { it.put("ago", 3000) }
    /**
     * isLikersMostHidden removes "Most / least likes". isDeletedTaggedPostsHidden removes "Deleted
     * tagged posts". paidUserNotFollowingSelfBack locks "Not following you back" behind the
     * paywall.
     */
    data.getJSONObject("status").put("isLikersMostHidden", true).put("isDeletedTaggedPostsHidden", true).put("paidUserNotFollowingSelfBack", true)
}) {
    @Test
    fun withoutActiveStoryNoRingNoStoriesRowAndThePictureOpensTheProfile() {
        open()
        // With no active own story, the picture has no ring background.
        assertNull(view.findViewById<View>(R.id.frame_layout_user_picture).background)
        // The "Active stories" row is gone, so the next row moves to the top.
        assertEquals("Not following you back 2", rows().first())
        assertEquals(UserSelfProfileActivity::class.java.name, tap(R.id.frame_layout_user_picture))
    }

    @Test
    fun statusFlagsHideAndLockRows() {
        open()
        assertEquals(SubscriptionNewOptionsActivity::class.java.name, tapRow("Not following you back").component!!.className)
        selectTab(1)
        assertTrue(app.waitFor { rows().firstOrNull() == "Gained followers 1" })
        // Compared with ProfileTabTest's seven activity rows, the two rows hidden by flags are
        // missing.
        assertEquals(listOf("Gained followers 1", "Users I stalk 2", "Secret admirers 1", "Deleted comments & likes 2", "Most / least liked posts"), rows())
    }
}
