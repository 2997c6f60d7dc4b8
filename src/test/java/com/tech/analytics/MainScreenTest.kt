/*
 * Checks the main screen's own behaviour after sign-in: tab switching and indicators, coroutine
 * teardown, tutorials, the paywall, back handling, and the dialogs that the loaded status and
 * config can raise at start. The status JSON in app.data is edited before signedIn loads it, so
 * each flag the backend returns decides which dialog or screen appears. Results are read from the
 * latest dialog or toast and from the activity intents that Robolectric records.
 */
package com.tech.analytics

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import app.analytics.data.AdidStore
import app.analytics.data.SubscriptionDataManager
import com.google.android.material.tabs.TabLayout
import com.tech.analytics.activity.MainActivity
import com.tech.analytics.managers.BonusManager
import com.tech.analytics.managers.ConfigManager
import kotlinx.coroutines.isActive
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val app = TestApp()

    /**
     * The backend's status JSON; edits to it take effect at the next status load.
     */
    private val status get() = app.data.getJSONObject("status")

    /** [loadStatus]: the status is loaded first, as the app's timer does. */
    private fun signedIn(loadStatus: Boolean = false): MainActivity {
        val intent = app.signIn()
        // Loading the status before launch lets the screen act on it in its start-up checks.
        if (loadStatus) app.loadStatus()
        return app.launch(intent)
    }

    private val MainActivity.tabs get() = findViewById<TabLayout>(R.id.tab_layout_navigation_bar)
    /**
     * Each tab's custom view: its imgView background tint marks the selected tab, and its
     * indicatorView is the tab's dot.
     */
    private fun MainActivity.tab(i: Int) = tabs.getTabAt(i)!!.customView!!
    private fun message() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
    private fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Waits until the next started activity's class name contains .Subscription.
     */
    private fun MainActivity.paywallOpened() = app.waitFor {
        shadowOf(this).peekNextStartedActivity()?.component?.className?.contains(".Subscription") == true
    }

    @Test
    fun tabsSwitchPagesTintTheSelectedIconAndShowItsDot() {
        val main = signedIn()
        val tint = { i: Int -> main.tab(i).findViewById<View>(R.id.imgView).background.colorFilter }
        assertEquals(4, main.tabs.tabCount)
        // Tab 0 is tinted once it is selected at start; a click on tab 1's container then moves
        // both the pager and the tint.
        assertTrue(app.waitFor { tint(0) != null })
        (main.tab(1).parent as View).performClick()
        app.idle()
        assertEquals(1, main.findViewById<ViewPager>(R.id.view_pager_container).currentItem)
        // Only the selected tab keeps a color filter.
        assertTrue(tint(1) != null && tint(0) == null)
        main.changeTabIndicatorVisibility(1, View.VISIBLE)
        assertEquals(View.VISIBLE, main.tab(1).findViewById<View>(R.id.indicatorView).visibility)
    }

    @Test
    fun destroyedMainScreenEndsItsCoroutines() {
        val screen = Robolectric.buildActivity(MainActivity::class.java, app.signIn()).setup()
        screen.pause().stop().destroy()
        // The activity is itself a coroutine scope, and destroying it cancels that scope, so
        // isActive is false.
        assertFalse(screen.get().isActive)
    }

    @Test
    fun hiddenSuperFollowLeavesThreeTabs() {
        // With hideSuperFollow set, the tabs drop from four to three.
        status.put("hideSuperFollow", true)
        assertEquals(3, signedIn(loadStatus = true).tabs.tabCount)
    }

    @Test
    fun incognitoTutorialStoresTheChoiceAndOpensThePaywallWithoutSubscription() {
        val main = signedIn()
        main.showTutorial(1)
        assertTrue(main.visible(R.id.blurLayout) && main.visible(R.id.viewers_stories_container))
        main.findViewById<View>(R.id.incognito_story_checkbox).performClick()
        // The checkbox choice is written to the AdidStore preferences right away.
        assertTrue(AdidStore.prefs.getBoolean("incognito_story_enabled", false))
        // With no subscription status, the tutorial button leads to the paywall.
        SubscriptionDataManager.subscriptionStatusModel = null
        main.findViewById<View>(R.id.tutorial_incognito_story_button).performClick()
        assertFalse(main.visible(R.id.blurLayout))
        assertTrue(main.paywallOpened())
    }

    @Test
    fun paywallThatCannotLoadTheStatusSaysServerError() {
        val main = signedIn()
        // Clearing the status and stopping the server make the paywall's own status load fail.
        SubscriptionDataManager.subscriptionStatusModel = null
        app.server.stop()
        main.findViewById<View>(R.id.linear_layout_gold_package).performClick()
        assertTrue(app.waitFor { ShadowToast.getTextOfLatestToast() == main.getString(R.string.server_error) })
    }

    @Test
    fun backClosesTheTutorialThenLeavesOnlyOnASecondPress() {
        val main = signedIn()
        // The first back press closes the tutorial, the second warns with a toast, and the third
        // finishes the screen.
        main.showTutorial(0)
        main.onBackPressed()
        assertFalse(main.visible(R.id.blurLayout) || main.isFinishing)
        main.onBackPressed()
        assertEquals(main.getString(R.string.back_again_to_leave), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun pendingAccountAsksToReturnInsteadOfOtherChecks() {
        // A pending account id takes precedence over the subscription prompt: only the account
        // dialog appears, no screen starts, and confirming clears the id.
        BonusManager.pendingAccountId = "42"
        status.put("showSubscriptionAfterLogin", true)
        val main = signedIn(loadStatus = true)
        assertEquals(main.getString(R.string.account_adding_error), message())
        assertNull(shadowOf(main).peekNextStartedActivity())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.idle()
        assertNull(BonusManager.pendingAccountId)
    }

    @Test
    fun paywallOpensAfterSignInWhenTheAccountAsks() {
        status.put("showSubscriptionAfterLogin", true)
        assertTrue(signedIn(loadStatus = true).paywallOpened())
    }

    @Test
    fun newerAppVersionAsksToUpdate() {
        // A version code of 99 is taken as newer than the app, so an optional update is offered at
        // start.
        app.data.getJSONObject("config").put("native_update", JSONObject().put("type", "optional").put("version_code", 99))
        ConfigManager.load()
        assertTrue(app.waitFor { ConfigManager.getConfig() != null })
        assertEquals(signedIn().getString(R.string.native_update_message), message())
    }

    @Test
    fun ratingDialogComesOnItsDayAndAGoodRatingEndsIt() {
        // An interval of 1 makes the rating dialog due on this start.
        status.getJSONObject("ratingConfig").put("interval", 1)
        val main = signedIn(loadStatus = true)
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(dialog.isShowing)
        // The rating bar is found by walking the dialog's views; five stars with the positive
        // button count as a good rating and open a view intent.
        findRating(dialog.window!!.decorView)!!.rating = 5f
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.idle()
        assertTrue(BonusManager.didClickRate)
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)
    }

    /**
     * Depth-first search for the first RatingBar under v, returning v itself if it is one, or null
     * if none is found.
     */
    private fun findRating(v: View): RatingBar? =
        v as? RatingBar ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findRating(g.getChildAt(it)) } }
}
