/*
 * Shows a subscription paywall made of four parts: a feature pager, a horizontally sliding row of
 * pictures, up to three plan rows and a purchase button. The purchase it sends goes to the
 * backend. startActivity leaves the model, page source and rounding flag in companion fields, and
 * onCreate takes them and clears the model. It then builds the pager, the slider and the plan rows
 * before asking for prices. The overridden showPrices writes store prices into the plan rows by
 * position. planSkus and selectedSku expose the plans by product id. sendPurchase reports the
 * feature page value current at the moment of purchase.
 */
package com.tech.analytics.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.analytics.data.AdidStore
import app.analytics.data.AnalyticsManager
import app.analytics.data.SubscriptionDataManager
import app.ui.callbacks.SliderLayoutListener
import app.ui.callbacks.SliderTask
import app.ui.callbacks.SubscriptionFeatureList
import app.ui.callbacks.SubscriptionPageChangeListener
import app.ui.callbacks.SubscriptionResultHandler
import app.util.Utilities
import com.tech.analytics.R
import com.tech.analytics.data.ModelLoader
import com.tech.analytics.models.SubscriptionUIModel
import com.tech.analytics.purchase.Inventory
import com.tech.analytics.purchase.Purchase
import com.tech.analytics.util.AutoScrollLayoutManager

/**
 * The plain subscription screen (every screen type but the per-period triple ones): the feature
 * carousel, a slider of the user's friends, up to three plans with their store prices, and the
 * purchase. The purchase is verified by the backend; SubscriptionResultHandler then closes the
 * screen with RESULT_OK or shows the error.
 */
class SubscriptionActivity : PaywallActivity() {

    // Feature pages left out of SubscriptionFeatureList, from the user's settings
    var skipFeatureTwo = false
    var includeFeatureEleven = false
    var skipFeatureNine = false

    /**
     * Set once in initViewPager. It stays null on a screen that closed in onCreate for lack of a
     * model.
     */
    var pagerSource: SubscriptionFeatureList? = null
    var currentPosition = 0

    /** The SubscriptionInnerPageSource value of the feature page shown; it goes with a purchase. */
    var pageSourceValue = AnalyticsManager.SubscriptionInnerPageSource.BLOCKERS_AND_PROFILE_VIEWERS.value

    /** Height of the slider frame, measured by SliderLayoutListener; the slider items are as high. */
    var sliderHeight = 0

    /** The slider's items: profile picture URLs of the user's closest friends (SliderTask). */
    val sliderPictureUrls = ArrayList<String>()

    /**
     * Main-thread handler for fillRunnable. onDestroy and any touch on the slider remove the
     * pending runnable from it, so a queued marquee step is dropped.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Assigned in initSlider. fillRunnable reads it, so the runnable only works on a screen whose
     * onCreate got past the model check.
     */
    private lateinit var autoScrollLayoutManager: AutoScrollLayoutManager

    /** Scrolls the slider slowly on towards a far item, as a marquee. A touch on it stops it. */
    val fillRunnable = Runnable {
        // The runnable can still be due while the screen is being torn down. Checking isDestroyed
        // keeps it from scrolling a dead view.
        if (!isDestroyed) {
            autoScrollLayoutManager.smoothScrollToPosition(findViewById(R.id.recycler_view_sub_features), null, 999)
        }
    }

    /**
     * Set in onCreate only after a model was taken. Every later use (sendPurchase) relies on
     * onCreate having got that far.
     */
    private lateinit var subscriptionUIModel: SubscriptionUIModel
    private var pageEnum = 0
    private var showRoundedPrice = false
    /**
     * The plans in row order, never more than planViews.size (three).
     */
    private val products = ArrayList<SubscriptionUIModel.PromotedSubs>()
    /**
     * Index into both products and planViews. It is 0 after initPlans, and selectPlan changes it.
     */
    private var selectedIndex = 0

    /**
     * Each entry holds the ids of one row: container, period text and price text. Entry i shows
     * products[i], so the row order follows the model's product order.
     */
    private val planViews = listOf(
        intArrayOf(R.id.container_sub_option_first, R.id.text_view_sub_option_period_first, R.id.text_view_sub_option_price_first),
        intArrayOf(R.id.container_sub_option_second, R.id.text_view_sub_option_period_second, R.id.text_view_sub_option_price_second),
        intArrayOf(R.id.container_sub_option_third, R.id.text_view_sub_option_period_third, R.id.text_view_sub_option_price_third)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)
        val model = pendingModel
        // Taking the model clears it, so one start serves one screen. Any later onCreate finds
        // null and closes with a warning, for example one after the screen is recreated.
        pendingModel = null
        if (model == null) {
            Utilities.showToast(this, R.string.error_warning, 0)
            finish()
            return
        }
        subscriptionUIModel = model
        pageEnum = pendingPageSource.value
        showRoundedPrice = pendingShowRoundedPrice
        // Extra products are dropped, e.g. five products in the model give three rows. A null
        // product list gives none.
        products.addAll(model.optionsPage.products.orEmpty().take(planViews.size))
        val userSettings = SubscriptionDataManager.subscriptionStatusModel
        skipFeatureTwo = userSettings?.watchAnonymousStoryPromoModeEnabled ?: false
        // Set if either paid-user flag is true. Without settings every flag stays false.
        includeFeatureEleven = userSettings?.paidUserNotFollowingSelfBack == true || userSettings?.paidUserLostFollowers == true
        skipFeatureNine = userSettings?.hideSuperFollow ?: false

        initViewPager()
        initSlider()
        initPlans()

        initTermsAndButtons(model, R.id.button_purchase_sub)

        // Prices are asked for last. By then products is filled and the rows exist, so showPrices
        // can index planViews by product position.
        loadPrices()
    }

    override fun onDestroy() {
        // Drops a queued marquee step before the views go away.
        handler.removeCallbacks(fillRunnable)
        super.onDestroy()
    }

    private fun initViewPager() {
        val pages = SubscriptionFeatureList(this)
        pagerSource = pages
        initFeaturePager(pages, SubscriptionPageChangeListener(this))
    }

    /**
     * The slider starts from the saved pictures once its frame is measured (SliderLayoutListener),
     * or from the ones SliderTask loads when none are saved.
     */
    private fun initSlider() {
        autoScrollLayoutManager = AutoScrollLayoutManager(this, RecyclerView.HORIZONTAL, false)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view_sub_features)
        recyclerView.layoutManager = autoScrollLayoutManager
        // Returning false lets the RecyclerView still handle the touch, so the user can scroll by
        // hand. Only the automatic scrolling is cancelled.
        recyclerView.setOnTouchListener { _, _ ->
            handler.removeCallbacks(fillRunnable)
            false
        }
        findViewById<FrameLayout>(R.id.frame_layout_slider).viewTreeObserver.addOnGlobalLayoutListener(SliderLayoutListener(this))
        if (AdidStore.SubscriptionStore.getSliderPictureUrls().isNullOrEmpty()) {
            SliderTask(this).run()
        }
    }

    /** One row per plan, e.g. "12 months"; the first plan is selected. */
    private fun initPlans() {
        for ((index, ids) in planViews.withIndex()) {
            val container = findViewById<LinearLayout>(ids[0])
            val product = products.getOrNull(index)
            // A plan the model lacks hides its row and gets no click listener. With two products,
            // for example, the third row is gone.
            if (product == null) {
                container.visibility = View.GONE
                continue
            }
            findViewById<TextView>(ids[1]).text = periodText(product)
            container.setOnClickListener { selectPlan(index) }
        }
        // Plan 0 is selected even with no products. selectedSku then returns null through
        // getOrNull.
        selectPlan(0)
    }

    private fun selectPlan(index: Int) {
        selectedIndex = index
        // All three rows are repainted, so exactly one row index carries the selected background
        // after each click.
        for ((i, ids) in planViews.withIndex()) {
            findViewById<LinearLayout>(ids[0]).background = getDrawable(
                if (i == index) R.drawable.bg_sub_option_selected_vertical else R.drawable.bg_sub_option_unselected)
        }
    }

    /** The full store price of each plan, e.g. "USD 59.99"; rounded prices drop ".00". */
    override fun showPrices(inventory: Inventory) {
        // The store's answer is shared, so the next paywall needs no query
        SubscriptionDataManager.inventory = inventory
        for ((index, product) in products.withIndex()) {
            // A plan the store did not return is skipped. Its price view is left as it was.
            val skuDetails = inventory.getSkuDetails(product.productId) ?: continue
            val priceView = findViewById<TextView>(planViews[index][2])
            priceView.text = storePrice(skuDetails, showRoundedPrice)
            priceView.visibility = View.VISIBLE
        }
    }

    /**
     * Product ids in row order, at most three.
     */
    override fun planSkus() = products.map { it.productId }

    /**
     * Null when the model had no products.
     */
    override fun selectedSku() = products.getOrNull(selectedIndex)?.productId

    override fun sendPurchase(purchase: Purchase) {
        // Reported as MAIN_TRIPLE with pageEnum from the start call. pageSourceValue is read now,
        // so it names the feature page shown when the purchase completes.
        ModelLoader.sendRequest(purchaseRequest(purchase, subscriptionUIModel.metaId,
            AnalyticsManager.MainPageType.MAIN_TRIPLE.value, pageEnum, pageSourceValue), SubscriptionResultHandler(this))
    }

    companion object {
        // Handed over in process memory, as SubscriptionNewOptionsActivity does; taken by onCreate
        private var pendingModel: SubscriptionUIModel? = null
        private var pendingPageSource = AnalyticsManager.SubscriptionPageSource.UNKNOWN
        private var pendingShowRoundedPrice = false

        fun startActivity(
            context: Context,
            subscriptionUIModel: SubscriptionUIModel,
            pageSource: AnalyticsManager.SubscriptionPageSource,
            showRoundedPrice: Boolean
        ) {
            // The fields must be set before startActivity, because the new screen reads them in
            // onCreate. A second start before the first screen's onCreate overwrites them, and the
            // first screen to run takes the second model.
            pendingModel = subscriptionUIModel
            pendingPageSource = pageSource
            pendingShowRoundedPrice = showRoundedPrice
            context.startActivity(Intent(context, SubscriptionActivity::class.java))
        }

        /** An alert with the message and an OK button; nothing is shown once the screen is gone. */
        fun showError(activity: SubscriptionActivity, message: String) = activity.alert(message)
    }
}
