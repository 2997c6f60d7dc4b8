/*
 * Checks Utilities' shared progress dialog, toast, store link, tab-title styling and age and word
 * formatting against what Robolectric recorded: the latest dialog and toast, the next started
 * activity, and the laid-out tab views. Screens are launched through TestApp only to give the
 * helpers an activity.
 */
package com.tech.analytics

import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.common.CountFormatter
import app.util.Utilities
import com.google.android.material.tabs.TabLayout
import com.tech.analytics.activity.SearchUserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The Utilities helpers the screens call. */
@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    @get:Rule
    val app = TestApp()

    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun sharedProgressDialogToastsAndStorePage() {
        val screen = app.launch(SearchUserActivity::class.java)
        Utilities.showProgressDialog(screen)
        val first = ShadowDialog.getLatestDialog()
        // A second show closes the first dialog, so Utilities keeps one shared dialog, and
        // hideProgressDialog needs no screen.
        Utilities.showProgressDialog(screen)
        assertFalse(first.isShowing)
        Utilities.hideProgressDialog()
        assertFalse(Utilities.isProgressDialogShowing() || ShadowDialog.getLatestDialog().isShowing)
        Utilities.showToast(screen, R.string.go_to_settings, 0)
        assertEquals("Go to settings", ShadowToast.getTextOfLatestToast())
        Utilities.openMarket(screen)
        assertEquals("market://details?id=com.tech.analytics", shadowOf(screen).nextStartedActivity.dataString)
    }

    @Test
    fun tabTitlesGetTheirFontAndWidth() {
        val screen = app.launch(SearchUserActivity::class.java)
        val tabs = TabLayout(screen).apply { addTab(newTab().setText("A")); addTab(newTab().setText("B")) }
        screen.setContentView(tabs)
        app.idle()
        // Reaches the second tab's title by child index, so this depends on the view order inside
        // Material's TabLayout.
        val title = ((tabs.getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(1) as TextView
        Utilities.updateTabLayoutTextStyle(screen, tabs, tabs.getTabAt(1), "bold_italic")
        assertSame(ResourcesCompat.getFont(screen, R.font.gordita_bold_italic), title.typeface)
        val width = title.width
        Utilities.resizeTabsWidth(tabs, tabs.getTabAt(1), "bold_italic")
        // The resize takes effect on a global layout, dispatched here by hand; a 40 px title then
        // becomes 40 + dpToPx(16).
        title.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(width + CountFormatter.dpToPx(16), title.layoutParams.width)
    }

    @Test
    fun shortAgesAndCapitalizedWords() {
        val now = System.currentTimeMillis()
        assertEquals("", Utilities.getEventTimeText(context, null))
        // Ages round down to the largest unit: 90 s gives 1m, 7300 s gives 2h, 15 days gives 2w;
        // null gives an empty text.
        assertEquals(listOf("1s", "5s", "1m", "5m", "1h", "2h", "1d", "3d", "1w", "2w"),
            listOf(1L, 5, 90, 300, 3600, 7300, 86400, 3 * 86400, 7 * 86400, 15 * 86400).map { Utilities.getEventTimeText(context, now - it * 1000) })
        // Each word gets only its first letter upper-cased, and the double space is kept.
        assertEquals("Terms  Of Use", Utilities.capitalizeEachWord("tERMS  of use"))
    }
}
