/*
 * Drives the app's user-list, profile, analysis-detail and post-viewer activities under
 * Robolectric through the TestApp rule, which launches activities, waits on conditions and exposes
 * the server and the data it answers from. Every test starts signed in via serverLogin in the
 * @Before step. A tap is checked by taking the next started Intent from the application's shadow
 * and, where the flow goes on, launching that same Intent as the next screen. Failures come from
 * stopping app.server before the load that should fail, or from asking for user 99, and are
 * checked through the latest toast and the activity finishing.
 */
package com.tech.analytics

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.profile.ui.PostListListener
import app.profile.ui.RatingUserListAdapter
import com.google.android.material.tabs.TabLayout
import com.tech.analytics.activity.*
import com.tech.analytics.models.InstagramResourceIdentifier
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** User lists, profile screens, analysis detail and post viewers, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class UserScreensTest {
    @get:Rule
    val app = TestApp()
    /**
     * A getter rather than a stored value, so each use asks Robolectric for the application of the
     * running test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /** These screens open from the signed-in account's tabs. */
    @Before
    fun signedIn() {
        app.serverLogin()
    }

    /**
     * nextStartedActivity removes the intent it returns, so each started activity can be taken
     * only once and a later call yields the following one or null.
     */
    private fun next(): Intent? = shadowOf(context).nextStartedActivity
    private fun texts(a: Activity) = StartApp.texts(a.window.decorView)
    /**
     * findViewHolderForAdapterPosition is null for a position with no laid-out holder, so the !!
     * fails the test on a row that is not bound yet.
     */
    private fun RecyclerView.row(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView
    private fun rows(a: Activity, id: Int) = a.findViewById<RecyclerView>(id)

    /** Opens a list as a profile-tab row does and waits until it shows with its ad row. */
    private fun list(id: InstagramResourceIdentifier): UserListActivity {
        UserListActivity.start(context, id, "Title")
        // The intent start() sent is taken back from the shadow and launched, so the screen gets
        // exactly the extras start() builds. Waiting for the ad view to have a parent keeps the
        // positions the tests use stable: header at 0, ad at 1, users from 2.
        return app.launch<UserListActivity>(next()!!).also { assertTrue(app.waitFor { it.adView?.parent != null }) }
    }

    /**
     * Waits until the screen either finishes, as a failed load does, or hides its progress bar, so
     * callers see a loaded or a closed profile; the pk goes in as a Long extra named user_pk.
     */
    private fun profile(pk: Long) = app.launch<UserProfileActivity>(Intent(context, UserProfileActivity::class.java).putExtra("user_pk", pk))
        .also { a -> assertTrue(app.waitFor { a.isFinishing || a.findViewById<View>(R.id.progress_bar).visibility == View.GONE }) }

    private fun paywallOpens() {
        // Peeks rather than takes, so waiting does not use up the intent that the next line takes
        // and checks.
        assertTrue(app.waitFor { shadowOf(context).peekNextStartedActivity() != null })
        assertEquals(SubscriptionNewOptionsActivity::class.java.name, next()!!.component!!.className)
    }

    @Test
    fun aListShowsItsUsersAndARowOpensThatUser() {
        val list = list(InstagramResourceIdentifier.lostFollowers)
        // One user follows the header and ad rows, so adapter position 2 is dan.m, and tapping it
        // opens that user's profile with pk 5.
        assertEquals(listOf("Title", "Title", "1", "dan.m", "Dan Meyer"), texts(list))
        rows(list, R.id.user_recycleview).row(2).performClick()
        val intent = next()!!
        assertEquals(UserProfileActivity::class.java.name, intent.component!!.className)
        assertEquals(5L, intent.getLongExtra("user_pk", 0))
    }

    @Test
    fun aListThatCannotLoadToastsAndCloses() {
        // The server stops before start(), so the first load of this list fails.
        app.server.stop()
        UserListActivity.start(context, InstagramResourceIdentifier.blockers, "Title")
        val list = app.launch<UserListActivity>(next()!!)
        assertTrue(app.waitFor { list.isFinishing })
        assertEquals(list.getString(R.string.failed_to_load_data), ShadowToast.getTextOfLatestToast())
    }

    @Test // the ad goes after the first header, and the ranks skip it
    fun theAdRowGoesAfterTheListHeader() {
        val list = list(InstagramResourceIdentifier.likersMost)
        val rv = rows(list, R.id.user_recycleview)
        // The adapter holds the ad view itself at index 1, right after the header. Ranks at
        // positions 2 and 3 read 1 and 2, so ranks count users only: position 2 minus the two
        // leading rows gives rank 1.
        assertEquals(1, (rv.adapter as RatingUserListAdapter).items.indexOf(list.adView!!))
        assertEquals(listOf("1", "2"), (2..3).map { rv.row(it).findViewById<TextView>(R.id.text_view_list_rank).text.toString() })
    }

    @Test // a deleted like's post opens in the image viewer, a deleted comment's video in the player
    fun aPostThumbnailOpensThePostViewer() {
        val rv = rows(list(InstagramResourceIdentifier.likeAndCommentDeleters), R.id.user_recycleview)
        // Deleted 300 and 45 minutes ago, as the data file says.
        assertEquals(listOf("5h", "45m"), (2..3).map { rv.row(it).findViewById<TextView>(R.id.text_view_list_count).text.toString() })
        rv.row(2).findViewById<View>(R.id.image_view_post_preview).performClick()
        val image = app.launch<GenericPostImageViewActivity>(next()!!)
        // The viewer's texts read owner, likes, comments and caption, in that order.
        assertEquals(listOf("me.analytics", "3 likes", "1 comments", "Morning coffee"), texts(image))
        rv.row(3).findViewById<View>(R.id.image_view_post_preview).performClick()
        val video = app.launch<GenericPostVideoPlayerActivity>(next()!!)
        assertNotNull(video.intent.getStringExtra("video_url"))
        assertEquals(listOf("me.analytics", "2 likes", "1 comments", "Sunset"), texts(video))
    }

    @Test
    fun anotherUsersProfileShowsTheUserPostsAndFigures() {
        val profile = profile(2)
        // containsAll ignores order and any other labels, so only the presence of these values is
        // checked.
        assertTrue(texts(profile).containsAll(listOf("anna.k", "Anna Kraus", "310", "280", "0.81%", "2", "1.11")))
        assertNotNull(profile.findViewById<View>(R.id.frame_layout_user_picture).background)
        assertEquals(2, rows(profile, R.id.recycler_view_self_user_media).adapter!!.itemCount)
        // Three analysis rows; the paywall tests below tap the first one.
        assertEquals(3, profile.findViewById<LinearLayout>(R.id.linear_layout_detailed_analysis).childCount)
    }

    @Test // why a profile's posts can't be shown; a private account the user follows shows its posts
    fun blockedAndPrivateProfilesSayWhy() {
        assertTrue(texts(profile(7)).contains("This user blocked you."))
        val private = texts(profile(8))
        assertTrue(private.containsAll(listOf("This account is private.", "N/A")))
        assertFalse(private.contains("1.43%")) // no figures from posts it can't read
        // The data changes after the first profile(8) was read and before the second is launched,
        // so only the second load sees user 8 as followed.
        app.data.getJSONArray("following").put(8)
        val followed = profile(8)
        assertFalse(texts(followed).contains("This account is private."))
        assertTrue(texts(followed).contains("1.43%"))
        assertEquals(1, rows(followed, R.id.recycler_view_self_user_media).adapter!!.itemCount)
        assertEquals(3, followed.findViewById<LinearLayout>(R.id.linear_layout_detailed_analysis).childCount)
    }

    @Test
    fun aProfileThatCannotLoadToastsAndCloses() {
        val profile = profile(99)
        // profile() already waited until the screen finished, so isFinishing holds at once.
        assertTrue(profile.isFinishing)
        assertEquals(profile.getString(R.string.failed_to_load_profile), ShadowToast.getTextOfLatestToast())
    }

    @Test // an unpaid user's analysis row loads the status and opens the paywall
    fun anAnalysisRowOfAnUnpaidUserOpensThePaywall() {
        profile(2).findViewById<LinearLayout>(R.id.linear_layout_detailed_analysis).getChildAt(0).performClick()
        paywallOpens()
    }

    @Test // the status can't be loaded
    fun anAnalysisRowToastsWhenTheStatusCannotLoad() {
        val profile = profile(2)
        // The server stops only after the profile loaded, so the screen shows and just the status
        // request made by the tap fails.
        app.server.stop()
        profile.findViewById<LinearLayout>(R.id.linear_layout_detailed_analysis).getChildAt(0).performClick()
        assertTrue(app.waitFor { ShadowToast.getTextOfLatestToast() == profile.getString(R.string.oops_please_try_again) })
        // Checked after the toast appeared, so the failed request has been handled and started no
        // paywall.
        assertNull(next())
    }

    @Test
    fun theAnalysisDetailShowsThatAnalysisPosts() {
        // Here user_pk is a String extra, where UserProfileActivity gets a Long; the availability
        // status goes in raw, as the strings available and locked below.
        fun detail(status: String) = app.launch<UserProfileLogDetailActivity>(Intent(context, UserProfileLogDetailActivity::class.java)
            .putExtra("ui_enum", UserProfileLogDetailActivity.firstUiEnum).putExtra("availability_status_raw_value", status).putExtra("user_pk", "2"))
        val detail = detail("available")
        // The ?. keeps waiting while no adapter is set instead of failing on null.
        assertTrue(app.waitFor { rows(detail, R.id.recycler_view_log_detail).adapter?.itemCount == 2 })
        assertEquals("Your posts they liked", texts(detail).first())
        assertTrue(texts(detail("locked")).contains("Locked"))
    }

    @Test // the own profile, reached from a list row of the signed-in user; its story tray is paid
    fun theOwnProfileShowsPostsByTabAndItsStories() {
        app.signIn()
        // A visit by the signed-in user's own pk makes that user a row of the profile viewers
        // list, so tapping row 2 leads to the own profile.
        app.data.getJSONArray("profile_visits").put(JSONObject().put("user", app.userPk).put("ago", 1))
        rows(list(InstagramResourceIdentifier.profileViewers), R.id.user_recycleview).row(2).performClick()
        val intent = next()!!
        // An own row carries self_user_pk rather than user_pk, and its intent is launched as
        // UserSelfProfileActivity.
        assertEquals(app.userPk, intent.getLongExtra("self_user_pk", 0))
        val self = app.launch<UserSelfProfileActivity>(intent)
        val posts = rows(self, R.id.recycler_view_self_posts)
        // Null until the adapter is a PostListListener, so the waits below keep polling until
        // posts are bound.
        fun captions() = (posts.adapter as? PostListListener)?.items?.map { it.caption }
        assertTrue(app.waitFor { captions() == listOf("Morning coffee", "Sunset") && texts(self).contains("me.analytics") })
        // The second tab lists the same two posts in the other order.
        self.findViewById<TabLayout>(R.id.tab_layout_self_posts).getTabAt(1)!!.select()
        assertTrue(app.waitFor { captions() == listOf("Sunset", "Morning coffee") })
        self.findViewById<View>(R.id.frame_layout_self_picture).performClick()
        // This takes the stories intent, so the paywall check below sees only the intent from the
        // story tray tap.
        assertEquals(UserStoriesActivity::class.java.name, next()!!.component!!.className)
        posts.row(0).findViewById<LinearLayout>(R.id.linear_layout_story_tray).getChildAt(0).performClick()
        paywallOpens()
    }
}
