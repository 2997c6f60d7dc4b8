/*
 * Robolectric tests of the user search screen: typing a query fills a result list from the server,
 * clearing it drops the adapter, a row opens a profile, its picture opens the user's story, and
 * touching the list hides the keyboard. Every test goes through search(), which logs in, opens the
 * screen, sets the query and waits for the first row. So screen is set before any field or list
 * getter is used.
 */
package com.tech.analytics

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.util.Utilities
import com.tech.analytics.activity.SearchUserActivity
import com.tech.analytics.activity.UserProfileActivity
import com.tech.analytics.activity.UserStoriesActivity
import com.tech.analytics.adapter.UserSearchListAdapter
import com.tech.analytics.models.SearchUserList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** User search: typing searches the backend, result rows open profiles and stories. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @get:Rule
    val app = TestApp()

    /**
     * Set by search(); the field and list getters read it on each call.
     */
    private lateinit var screen: SearchUserActivity
    private val field get() = screen.findViewById<EditText>(R.id.edit_text_search_user)
    private val list get() = screen.findViewById<RecyclerView>(R.id.recycler_view_search)

    /** Opens the search screen, types [text] and waits for the first result row. */
    private fun search(text: String): View {
        // Logging in to the server comes before the screen opens, so the first query is sent with
        // a session.
        app.serverLogin()
        screen = app.launch(SearchUserActivity::class.java)
        field.setText(text)
        // Results arrive asynchronously, so the test waits for the first row rather than reading
        // at once.
        assertTrue(app.waitFor { list.childCount > 0 })
        return list.getChildAt(0)
    }

    @Test
    fun typingShowsTheMatchingUsersAndClearingEmptiesTheList() {
        search("carla")
        // Each result row shows the user's full name and username, read in layout order.
        assertEquals(listOf("Carla Ruiz", "carla.design"), StartApp.texts(list))
        // The row bound again to a user without a picture shows none.
        val picture = list.getChildAt(0).findViewById<ImageView>(R.id.imageview_user)
        // A red drawable is set first, so an emptied picture shows as a null drawable rather than
        // one never loaded.
        picture.setImageDrawable(ColorDrawable(Color.RED))
        (list.adapter as UserSearchListAdapter).searchUserList = SearchUserList("{users:[{pk:9,username:nopic}]}")
        // Rebinding the same row at position 0 must clear the picture the row held before.
        list.adapter!!.bindViewHolder(list.getChildViewHolder(list.getChildAt(0)), 0)
        assertNull(picture.drawable)
        field.setText("")
        // An empty query removes the adapter and all rows, not just their contents.
        assertTrue(app.waitFor { list.adapter == null && list.childCount == 0 })
    }

    @Test
    fun tappingARowOpensTheProfileAndThePictureOpensTheStory() {
        val row = search("carla")
        // The border around the picture is shown for this user, whose picture leads to a story.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.imageview_border).visibility)
        row.findViewById<View>(R.id.content_view).performClick()
        val profile = shadowOf(screen).nextStartedActivity
        assertEquals(UserProfileActivity::class.java.name, profile.component!!.className)
        // The profile is opened with the tapped user's pk, 4 here.
        assertEquals(4L, profile.getLongExtra("user_pk", 0))
        row.findViewById<View>(R.id.imageview_user).performClick()
        // The story loads before the stories screen starts, so the test waits for it and checks
        // that the progress dialog is gone.
        assertTrue(app.waitFor { shadowOf(screen).peekNextStartedActivity()?.component?.className == UserStoriesActivity::class.java.name })
        assertFalse(Utilities.isProgressDialogShowing())
    }

    @Test
    fun aStoryThatFailsToLoadToastsInstead() {
        val row = search("carla")
        // Stopping the server makes the story request fail after the rows are already shown.
        app.server.stop()
        row.findViewById<View>(R.id.imageview_user).performClick()
        assertTrue(app.waitFor { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.failed_to_load_data) })
        assertFalse(Utilities.isProgressDialogShowing())
        // A failed load starts no activity; it shows a toast and hides the progress dialog.
        assertEquals(null, shadowOf(screen).peekNextStartedActivity())
    }

    @Test
    fun touchingTheListHidesTheKeyboard() {
        search("an")
        val keyboard = screen.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        field.requestFocus()
        keyboard.showSoftInput(field, 0)
        val now = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // Only an ACTION_DOWN on the list is needed for the soft keyboard to hide.
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
    }
}
