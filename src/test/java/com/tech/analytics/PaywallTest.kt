/*
 * Robolectric tests of the subscription paywalls: which paywall the main screen's gold banner
 * opens, the feature carousel and friends slider, prices built from the store catalogue, the
 * two-tap purchase flow and its results, backend verification, and the special offer shown on
 * leaving. Each test opens the main screen through the TestApp rule. It then has
 * SubscriptionDataManager open a paywall and launches the intent the main activity started. Page
 * settings live in the rule's JSON data, so a test edits them before it opens a paywall.
 * SpecialOfferManager.shownCount is static, so it is reset after every test.
 */
package com.tech.analytics

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.analytics.data.AnalyticsManager.SubscriptionPageSource
import app.analytics.data.InventoryUpdateEvent
import app.analytics.data.SubscriptionDataManager
import app.ui.callbacks.SubscriptionUpdateCallback
import app.util.Utilities
import com.android.vending.billing.InAppBillingService
import com.google.android.material.tabs.TabLayout
import com.tech.analytics.activity.MainActivity
import com.tech.analytics.activity.SubscriptionActivity
import com.tech.analytics.activity.SubscriptionNewOptionsActivity
import com.tech.analytics.activity.SubscriptionSingleOfferActivity
import com.tech.analytics.activity.SubscriptionSpecialOfferActivity
import com.tech.analytics.data.ModelLoader
import com.tech.analytics.managers.SpecialOfferManager
import com.tech.analytics.models.SubscriptionPurchaseRequest
import com.tech.analytics.util.InfiniteViewPager
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@RunWith(RobolectricTestRunner::class)
class PaywallTest {
    /**
     * Anna (pk 2), the one mutual follower, is the account's closest friend, whose picture fills the
     * paywalls' slider. Robolectric runs the slider's slow marquee scroll to its end in one idle
     * (minutes), so here she follows the account only in the slider's own test.
     */
    @get:Rule
    val app = TestApp { d -> d.getJSONArray("followers").remove(0) }
    /**
     * Read anew from the rule's data on every access, so a test's edits go into the same JSON
     * object the status is built from.
     */
    private val page get() = app.data.getJSONObject("status").getJSONObject("subscriptionPage")

    /** The store's catalogue: the three plans of account.json. */
    @Before
    fun store() = InAppBillingService.setSkuDetails(listOf("premium_weekly" to 2_990_000, "premium_monthly" to 9_990_000,
        "premium_yearly" to 59_990_000).map { (id, micros) ->
        JSONObject().put("productId", id).put("type", "subs").put("price_amount_micros", micros)
            .put("price_currency_code", "USD").put("title", id).toString()
    })

    /**
     * shownCount outlives each test; without this reset, the special offer test would start with
     * the closes counted by earlier tests.
     */
    @After
    fun reset() {
        SpecialOfferManager.shownCount = 0
    }

    private fun main(): MainActivity = app.openMain()

    /**
     * Opening goes through the main activity. app.started(main) takes the intent it started, and
     * app.launch runs that paywall. SESSION is the default source unless a test needs a feature to
     * open on.
     */
    private fun paywall(main: MainActivity, source: SubscriptionPageSource = SubscriptionPageSource.SESSION): Activity {
        SubscriptionDataManager.openSubscriptionScreen(main, source)
        return app.launch(app.started(main))
    }

    /**
     * Only visible text views count, because StartApp.texts skips any view that is not VISIBLE
     * along with its children.
     */
    private fun texts(activity: Activity) = StartApp.texts(activity.window.decorView)

    /** What Play's purchase screen answers (the app's onActivityResult). */
    private fun storeAnswers(paywall: Activity, resultCode: Int) = ReflectionHelpers.callInstanceMethod<Unit>(paywall,
        "onActivityResult", from(Int::class.java, 10003), from(Int::class.java, resultCode), from(Intent::class.java, Intent()))

    @Test
    fun goldBannerOpensThePaywallTheSettingsPick() {
        val main = main()
        // Tab 2 of the navigation bar holds the gold banner; selecting it is what makes the banner
        // visible.
        main.findViewById<TabLayout>(R.id.tab_layout_navigation_bar).getTabAt(2)!!.select()
        val banner = main.findViewById<View>(R.id.linear_layout_gold_package)
        assertEquals(View.VISIBLE, banner.visibility)
        val settings = page.getJSONObject("settings")
        // Each triple is offerCount, screenType and the paywall expected. With 3 offers, type 1 or
        // 2 opens the new-options screen. With 1 offer and type 1, it opens the single-offer
        // screen. With type 0, it opens the plain SubscriptionActivity.
        for ((offers, type, screen) in listOf(Triple(3, 1, SubscriptionNewOptionsActivity::class), Triple(3, 2, SubscriptionNewOptionsActivity::class),
            Triple(1, 1, SubscriptionSingleOfferActivity::class), Triple(3, 0, SubscriptionActivity::class))) {
            settings.put("offerCount", offers).put("screenType", type)
            // Clearing the model each round makes the next click load the settings just edited.
            SubscriptionDataManager.subscriptionStatusModel = null // the banner loads the status first
            banner.performClick()
            val intent = app.started(main)
            assertEquals(screen.java.name, intent.component!!.className)
            // Every paywall variant shows a "Continue" text once launched.
            assertTrue(texts(app.launch(intent)).contains("Continue"))
        }
    }

    @Test
    fun carouselOpensOnTheCallingFeatureAndAdvancesUntilTouched() {
        // Opened from STORY_VIEWERS, the pager starts on the feature that source stands for, at
        // real index 3.
        val pager = paywall(main(), SubscriptionPageSource.STORY_VIEWERS).findViewById<InfiniteViewPager>(R.id.view_pager_sub)
        assertEquals(3, pager.realCurrentItem) // sub_feature_title4, "Story Viewers"
        // Ten seconds of looper time move the carousel on by exactly one page, from 3 to 4.
        app.idle(10_000)
        assertEquals(4, pager.realCurrentItem)
        repeat(2) { pager.computeScroll() } // as drawing does, ends the smooth scroll
        val now = SystemClock.uptimeMillis()
        // A finger held down stops the auto-advance, so 20 more seconds leave the page at 4.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        app.idle(20_000)
        assertEquals(4, pager.realCurrentItem)
        // Lifting the finger restarts it: the next 10 seconds move to 5.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10f, 10f, 0))
        app.idle(10_000)
        assertEquals(5, pager.realCurrentItem)
    }

    @Test
    fun pickScreenSlidesTheClosestFriendsPictures() {
        // Puts pk 2 back among the followers, the entry the rule removed, so the account has a
        // mutual follower for the slider to show.
        app.data.getJSONArray("followers").put(2)
        val slider = paywall(main()).findViewById<RecyclerView>(R.id.recycler_view_sub_features)
        assertTrue(app.waitFor { slider.adapter != null })
        // An item count of Int.MAX_VALUE is how the adapter makes the pictures loop.
        assertEquals(Int.MAX_VALUE, slider.adapter!!.itemCount) // the friends' pictures, repeated without end
    }

    @Test
    fun mainScreenKeepsTheStoreInventory() {
        main()
        // The inventory is posted as a sticky EventBus event, so it can be read after the fact
        // instead of being caught while posted.
        assertTrue(app.waitFor { EventBus.getDefault().getStickyEvent(InventoryUpdateEvent::class.java) != null })
        // Once the inventory is kept, the manager is back to idle and holds no helper, yet still
        // keeps the SKU details.
        assertEquals(SubscriptionDataManager.STATE_IDLE_0, SubscriptionDataManager.state)
        assertNull(SubscriptionDataManager.helper)
        assertTrue(SubscriptionDataManager.inventory!!.getSkuDetails("premium_yearly") != null)
    }

    @Test
    fun paywallShowsStorePricesPerPeriodAndSavings() {
        val paywall = paywall(main())
        // Prices come from the micros set in store(): 2_990_000 / 1_000_000 gives USD 2.99 for
        // weekly and 9.99 for monthly. "USD 5.00" matches the yearly 59.99 spread over 12 months
        // (4.999, rounded).
        assertTrue(app.waitFor { texts(paywall).containsAll(listOf("USD 2.99", "USD 9.99", "USD 5.00", "Save 23%", "Save 62%")) })
    }

    @Test
    fun secondTapOnAPlanBuysItAndAnUnfinishedPurchaseSaysSo() {
        val paywall = paywall(main())
        val monthly = paywall.findViewById<View>(R.id.container_sub_middle_horizontal)
        monthly.performClick()
        // The first tap on a plan only selects it; no purchase intent is sent yet.
        assertNull(shadowOf(paywall).lastIntentSenderRequest)
        monthly.performClick()
        // The second tap on the same plan starts the store's purchase intent sender.
        assertTrue(app.waitFor { shadowOf(paywall).lastIntentSenderRequest != null })
        val store = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("premium_monthly", store.getStringExtra("sku"))
        // A cancelled answer leaves no dialog and no progress spinner behind.
        storeAnswers(paywall, Activity.RESULT_CANCELED)
        assertNull(app.dialogText())
        assertFalse(Utilities.isProgressDialogShowing())

        // Selecting yearly and then pressing the purchase button buys the selected plan, not the
        // one tapped earlier.
        paywall.findViewById<View>(R.id.container_sub_right_horizontal).performClick()
        paywall.findViewById<View>(R.id.button_purchase_sub_opt_horizontal).performClick()
        assertEquals("premium_yearly", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getStringExtra("sku"))
        // An OK answer whose Intent carries no purchase data ends in the cannot_purchase dialog.
        storeAnswers(paywall, Activity.RESULT_OK)
        assertTrue(app.dialogText()!!.startsWith(paywall.getString(R.string.cannot_purchase)))
        assertFalse(Utilities.isProgressDialogShowing())
    }

    @Test
    fun plainPaywallBuysTheChosenPlan() {
        // Type 0 picks the plain paywall with three option rows and one purchase button.
        page.getJSONObject("settings").put("screenType", 0)
        val paywall = paywall(main())
        assertTrue(app.waitFor { texts(paywall).containsAll(listOf("USD 2.99", "USD 9.99", "USD 59.99")) })
        // The second option row is the monthly plan.
        paywall.findViewById<View>(R.id.container_sub_option_second).performClick()
        paywall.findViewById<View>(R.id.button_purchase_sub).performClick()
        assertTrue(app.waitFor { shadowOf(paywall).lastIntentSenderRequest != null })
        assertEquals("premium_monthly", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getStringExtra("sku"))
        storeAnswers(paywall, Activity.RESULT_OK)
        assertTrue(app.dialogText()!!.startsWith(paywall.getString(R.string.cannot_purchase)))
    }

    @Test
    fun backendRefusingThePurchaseShowsItsError() {
        val paywall = paywall(main()) as SubscriptionNewOptionsActivity
        // The request goes straight to the backend, skipping the store; a token the backend has no
        // record of gets an error answer.
        ModelLoader.sendRequest(SubscriptionPurchaseRequest("page-1", 2, 0, 0, "{}", "not-from-play", "premium_monthly", "p"),
            SubscriptionUpdateCallback(paywall))
        assertTrue(app.waitFor { app.dialogText() == "The purchase could not be verified" })
        // After that error the paywall stays open so the user can retry.
        assertFalse(paywall.isFinishing)
    }

    @Test
    fun verifiedPurchaseClosesThePaywallAndUnlocksTheMainScreen() {
        // The server records the token before anything opens, so the purchase sent later is one it
        // can match.
        app.server.recordPurchase("play-token", "premium_monthly")
        val main = main()
        main.findViewById<TabLayout>(R.id.tab_layout_navigation_bar).getTabAt(2)!!.select()
        val banner = main.findViewById<View>(R.id.linear_layout_gold_package)
        assertEquals(View.VISIBLE, banner.visibility)
        val paywall = paywall(main) as SubscriptionNewOptionsActivity
        ModelLoader.sendRequest(SubscriptionPurchaseRequest("page-1", 2, 0, 0, "{}", "play-token", "premium_monthly", "p"),
            SubscriptionUpdateCallback(paywall))
        // A verified purchase finishes the paywall with RESULT_OK and hides the main screen's gold
        // banner.
        assertTrue(app.waitFor { paywall.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(paywall).resultCode)
        assertEquals(View.GONE, banner.visibility)
    }

    @Test
    fun purchaseWithoutTheStoreSignatureIsNotTaken() {
        // The purchase sits in the billing service with a bad signature, so the inventory refresh
        // on opening must reject it.
        InAppBillingService.recordPurchase("subs", JSONObject().put("productId", "premium_monthly").put("purchaseToken", "t").toString(), "forged")
        val paywall = paywall(main())
        assertTrue(app.waitFor { paywall.isFinishing })
        // Rejecting the signature also drops the whole store answer, so the inventory stays null.
        assertNull(SubscriptionDataManager.inventory) // no store answer with the purchase is kept
        assertEquals(Activity.RESULT_CANCELED, shadowOf(paywall).resultCode)
    }

    @Test
    fun leavingThePaywallOffersTheSpecialOfferTwice() {
        // A special offer of type 1 for the yearly plan is added to the page before the main
        // screen loads the status.
        page.put("specialOffer", JSONObject().put("type", 1).put("purchaseSubID", "premium_yearly"))
        val main = main()
        // The paywall is closed three times. The intent each close starts, or null, is collected
        // in order.
        val offers = (1..3).map {
            val paywall = paywall(main)
            paywall.findViewById<View>(R.id.closeButton).performClick()
            assertTrue(paywall.isFinishing)
            shadowOf(paywall).nextStartedActivity
        }
        // Only the first two closes offer the special deal; the third starts nothing.
        assertNull(offers[2])
        assertEquals("premium_yearly", offers[1].getStringExtra("purchaseSubID"))
        val offer = app.launch<SubscriptionSpecialOfferActivity>(offers[0])
        // The offer screen shows the yearly plan's store price, 59_990_000 micros as USD 59.99.
        assertTrue(app.waitFor { texts(offer).contains("USD 59.99") })
    }
}
