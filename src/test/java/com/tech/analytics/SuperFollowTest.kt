/*
 * Robolectric tests for the super follow tab of MainActivity and for
 * SuperFollowSelectUserActivity, the user picker. The rule's lambda gives one user a profile
 * picture URL and adds two events, one of a type the log doesn't know, before the server starts.
 * open() signs in, closes the tutorial, selects tab 3 and waits for the preview log. buy() turns
 * the account paid and posts the sticky SubscriptionChangedEvent, so the tab rebuilds into the
 * full log. Several tests null SubscriptionDataManager.subscriptionStatusModel or stop the server
 * to reach the paths where the status has to be fetched or fails.
 */
package com.tech.analytics

import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.analytics.data.SubscriptionChangedEvent
import app.analytics.data.SubscriptionDataManager
import app.analytics.incognito.SuperFollowFragment
import com.google.android.material.tabs.TabLayout
import com.tech.analytics.activity.MainActivity
import com.tech.analytics.activity.SuperFollowSelectUserActivity
import com.tech.analytics.adapter.SuperFollowLogAdapter
import com.tech.analytics.managers.AppPreferences
import com.tech.analytics.models.SuperFollowEventListItem
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SuperFollowTest {
    /**
     * The lambda runs in TestApp.before, so these edits apply to every test's server data.
     */
    @get:Rule
    val app = TestApp { d ->
        d.getJSONArray("users").getJSONObject(1).put("profile_pic_url", "http://127.0.0.1:1/anna.jpg")
        // Keys are unquoted, which org.json's lenient parser accepts; the newKind event is the
        // unknown type whose row is hidden.
        d.getJSONArray("super_follow_events").put(JSONObject("{type:startedFollow,actor:2,target:1,ago:5}"))
            .put(JSONObject("{type:newKind,actor:2,target:4,ago:6}"))
    }
    lateinit var main: MainActivity
    lateinit var tab: SuperFollowFragment
    /**
     * Looked up on each access, so it follows the view after the fragment recreates it.
     */
    val rv get() = tab.requireView().findViewById<RecyclerView>(R.id.recycler_view_super_follow_logs)
    fun v(id: Int): View = tab.requireView().findViewById(id)
    fun shown(id: Int) = v(id).visibility == View.VISIBLE

    /** Signs in, opens the super follow tab as a user does and waits for its preview log. */
    fun open(wait: Boolean = true) {
        // main and tab are reassigned on every call.
        main = app.launch(app.signIn())
        tab = main.superFollowFragment
        // The tutorial is closed first because sign-in shows its overlay.
        main.findViewById<View>(R.id.closeTutorialButton).performClick()
        // Tab 3 is the super follow tab, the same index StoriesTest pairs with
        // app_bar_layout_super_follow.
        main.findViewById<TabLayout>(R.id.tab_layout_navigation_bar).getTabAt(3)!!.select()
        // Waits for the view, the visible log and the held status; open(false) skips this for
        // tests where the preview fails or never shows.
        if (wait) assertTrue(app.waitFor { tab.view != null && shown(R.id.recycler_view_super_follow_logs) && SubscriptionDataManager.subscriptionStatusModel != null })
    }

    /**
     * The event time is the current uptime so that a MOVE follows its DOWN in time; the down time
     * stays 0.
     */
    fun touch(action: Int, y: Float) = rv.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 50f, y, 0))

    /** The account becomes paid through a verified purchase, and the purchase event reaches the tab. */
    fun buy() {
        app.buy()
        // Sticky, so a subscriber that registers later still receives it; TestApp.after removes
        // sticky events.
        EventBus.getDefault().postSticky(SubscriptionChangedEvent())
    }

    @Test
    fun previewShowsFriendsGoldCardAndAutoScrollingLog() {
        open()
        assertEquals("+1", (v(R.id.text_view_total_count) as TextView).text.toString())
        assertTrue(shown(R.id.linear_layout_close_friends) && shown(R.id.container_try_xprofile_gold))
        assertEquals(listOf("http://127.0.0.1:1/anna.jpg"), AppPreferences.profilePictureUrls)
        // The preview adapter reports 10000 items regardless of the six events, and the
        // recreated-view test expects the same number.
        assertEquals(10000, rv.adapter!!.itemCount)
        // Robolectric runs animation frames at once, so the slow scroll reaches the end in one pass.
        app.idle(500)
        // The offset reached after the clock moved is where the auto scroll stops.
        val end = rv.computeVerticalScrollOffset()
        assertTrue(end > 0)
        // Dragging down from y 200 to 400 pulls the list back, and while the finger stays down the
        // offset remains below end after 600 ms.
        touch(MotionEvent.ACTION_DOWN, 200f)
        touch(MotionEvent.ACTION_MOVE, 400f)
        app.idle(600)
        assertTrue(rv.computeVerticalScrollOffset() < end)
        // After release the auto scroll runs again and comes back to the same end offset.
        touch(MotionEvent.ACTION_UP, 400f)
        app.idle(500)
        assertEquals(end, rv.computeVerticalScrollOffset())
    }

    @Test
    fun failedPreviewShowsErrorToast() {
        // Adding an event with actor 99 makes the preview load fail, so open(false) doesn't wait
        // for the log and the test waits for the error toast instead.
        app.data.getJSONArray("super_follow_events").put(JSONObject("{type:liked,actor:99,target:2,ago:1}"))
        open(false)
        assertTrue(app.waitFor { ShadowToast.getTextOfLatestToast() == main.getString(R.string.attribution_error_plz_try_again) })
    }

    @Test
    fun purchaseShowsFullLogAndListButtonOpensPicker() {
        open()
        buy()
        // Six rows, against the preview's 10000, show the adapter was replaced after the purchase.
        assertTrue(app.waitFor { rv.adapter?.itemCount == 6 })
        assertTrue(!shown(R.id.container_try_xprofile_gold) && !shown(R.id.nested_scroll_view_preview_super_follow))
        v(R.id.button_super_follow_list).performClick()
        assertEquals(SuperFollowSelectUserActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun emptyFullLogShowsStartButton() {
        // An empty super_follow users list leaves the full log empty once the account is paid.
        app.data.getJSONObject("super_follow").put("users", JSONArray())
        open(false)
        // open(false) didn't wait, so this waits for the status and a resumed tab before buy()
        // posts its event.
        assertTrue(app.waitFor { SubscriptionDataManager.subscriptionStatusModel != null && tab.isResumed })
        buy()
        assertTrue(app.waitFor { shown(R.id.super_follow_empty_view) })
        v(R.id.button_start).performClick()
        assertEquals(SuperFollowSelectUserActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun rowsNameUsersAndOpenProfilesAndPosts() {
        open()
        buy()
        // childCount 6 means every row is laid out, so getChildAt(i) matches adapter position i.
        assertTrue(app.waitFor { rv.adapter?.itemCount == 6 && rv.childCount == 6 })
        fun row(i: Int) = rv.getChildAt(i).findViewById<TextView>(R.id.text_view_super_follow_log_desc)
        val text = row(0).text as Spanned
        assertTrue(text.toString(), text.startsWith("Anna Kraus started following Mia Example"))
        // Sorted by start position, so spans[0] is the actor's name and spans[1] the target's.
        val spans = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        // The target span passes pk 1 as self_user_pk, and the actor span passes pk 2 as user_pk,
        // the actor and target of the startedFollow event.
        spans[1].onClick(row(0))
        assertEquals(1L, shadowOf(main).nextStartedActivity.getLongExtra("self_user_pk", 0))
        spans[0].onClick(row(0))
        assertEquals(2L, shadowOf(main).nextStartedActivity.getLongExtra("user_pk", 0))
        // Row 1 holds the unknown-type event and is collapsed.
        assertEquals(View.GONE, row(1).visibility)
        // Row 3's thumbnail starts the post screen with the caption and owner username as extras.
        rv.getChildAt(3).findViewById<View>(R.id.image_view_thumbnail).performClick()
        val post = shadowOf(main).nextStartedActivity
        assertEquals("New logo", post.getStringExtra("caption_text"))
        assertEquals("carla.design", post.getStringExtra("username"))
        // A row that showed an unknown event shows the next event it is bound to.
        val adapter = rv.adapter as SuperFollowLogAdapter
        // Binding one holder first to the hidden row and then to row 0 checks that reuse restores
        // its visibility.
        val holder = adapter.createViewHolder(rv, 0)
        adapter.bindViewHolder(holder, 1)
        adapter.bindViewHolder(holder, 0)
        assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(R.id.text_view_super_follow_log_desc).visibility)
        // The same row then shows no text for an event without both names, and no post for an empty one.
        val odd = SuperFollowEventListItem(JSONObject("{event:{type:liked,actor:{full_name:Anna},target:{},timestamp:1,media:{media:[]}}}"))
        SuperFollowLogAdapter(mutableListOf(odd), false).bindViewHolder(holder, 0)
        assertEquals("", holder.itemView.findViewById<TextView>(R.id.text_view_super_follow_log_desc).text.toString())
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.image_view_thumbnail).visibility)
        // With an empty list and the true flag the adapter reports zero items.
        assertEquals(0, SuperFollowLogAdapter(ArrayList(), true).itemCount)
    }

    @Test
    fun tabViewMadeAgainShowsTheLogAgain() {
        open()
        // Detach and attach recreate the fragment's view, and the new RecyclerView must get the
        // preview adapter again.
        main.supportFragmentManager.beginTransaction().detach(tab).commitNow()
        main.supportFragmentManager.beginTransaction().attach(tab).commitNow()
        assertTrue(app.waitFor { rv.adapter?.itemCount == 10000 })
    }

    @Test
    fun tryGoldOpensPaywallWithOrWithoutHeldStatus() {
        open()
        // With the status held the click starts the paywall at once.
        v(R.id.button_try_xprofile_gold).performClick()
        assertTrue(shadowOf(main).nextStartedActivity.component!!.className.contains("Subscription"))
        SubscriptionDataManager.subscriptionStatusModel = null
        // With the status cleared the tab fetches it before starting the paywall, hence the wait.
        v(R.id.button_try_xprofile_gold).performClick()
        assertTrue(app.waitFor { shadowOf(main).nextStartedActivity?.component?.className?.contains("Subscription") == true })
    }

    @Test
    fun tryGoldWithoutStatusOrServerToastsNotAvailable() {
        open()
        // With no status and no server the fetch fails, so the tab toasts and starts no activity.
        SubscriptionDataManager.subscriptionStatusModel = null
        app.server.stop()
        v(R.id.button_try_xprofile_gold).performClick()
        assertTrue(app.waitFor { ShadowToast.getTextOfLatestToast() == main.getString(R.string.message_text_not_available) })
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }

    @Test
    fun pickerListsSuperFollowedFirstAndSavesSelection() {
        // The picker is launched directly; the intent signIn returns isn't used.
        app.signIn()
        val picker = app.launch(SuperFollowSelectUserActivity::class.java)
        val list = picker.findViewById<RecyclerView>(R.id.recycler_view_super_follow_users)
        val title = picker.findViewById<TextView>(R.id.text_view_sf_title)
        // Three rows, the data's super-followed users followed by the rest.
        assertTrue(app.waitFor { list.visibility == View.VISIBLE && list.childCount == 3 })
        // Before any change, two of the three users are selected.
        assertEquals("2 / 3", title.text.toString())
        assertEquals(listOf(true, true, false), picker.userItems.map { it.isSuperFollowed })
        assertEquals(listOf("anna.k", "carla.design", "dan.m"), picker.userItems.map { it.userProfile?.username })
        // Tapping the unselected third row raises the count to 3 / 3.
        list.getChildAt(2).performClick()
        assertEquals("3 / 3", title.text.toString())
        picker.findViewById<View>(R.id.text_view_done).performClick()
        assertTrue(app.waitFor { picker.isFinishing })
        // Reads the server's model over HTTP to check what Done saved; after the third selection
        // remaining_count is 0.
        val saved = JSONObject(URL("http://127.0.0.1:${app.port}/model/superFollowUsers").readText())
        assertEquals(0, saved.getInt("remaining_count"))
    }

    @Test
    fun pickerLoadErrorToastsAndCloses() {
        // Appending pk 99 to the super follow users makes the picker's load fail.
        app.data.getJSONObject("super_follow").getJSONArray("users").put(99)
        app.signIn()
        val picker = app.launch(SuperFollowSelectUserActivity::class.java)
        assertTrue(app.waitFor { picker.isFinishing })
        assertEquals(picker.getString(R.string.failed_to_load_data), ShadowToast.getTextOfLatestToast())
    }
}
