/*
 * Shows a paywall with a single plan: a feature pager, the plan's period and store price, and a
 * purchase button. startActivity leaves the model and page source in companion fields. onCreate
 * takes them, requires a model with at least one product and uses the first product as the plan,
 * then asks for prices. planSkus and selectedSku always name that one product. sendPurchase
 * reports it as MAIN_SINGLE with the feature page value current at purchase time.
 */
package com.tech.analytics.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.analytics.data.AnalyticsManager
import app.analytics.data.SubscriptionDataManager
import app.ui.callbacks.SingleOfferFeatureList
import app.ui.callbacks.SingleOfferPageChangeListener
import app.ui.callbacks.SubscriptionOfferCallback
import app.util.Utilities
import com.tech.analytics.R
import com.tech.analytics.data.ModelLoader
import com.tech.analytics.models.SubscriptionUIModel
import com.tech.analytics.purchase.Inventory
import com.tech.analytics.purchase.Purchase
import com.tech.analytics.util.InfinitePagerAdapter

/**
 * The subscription screen for a page that offers one plan (offerCount 1): the feature carousel,
 * the plan with its store price, and the purchase. A purchase verified by the backend closes the
 * screen with RESULT_OK and posts SubscriptionChangedEvent.
 */
class SubscriptionSingleOfferActivity : PaywallActivity() {

    // Feature pages shown or left out in SingleOfferFeatureList, from the user's settings
    var hideAnonymousStoryWatch = false
    var showNotFollowingBack = false
    var hideSuperFollow = false

    /**
     * The adapter initFeaturePager returns, set once in initViewPager.
     */
    var pagerAdapter: InfinitePagerAdapter? = null
    var currentPage = 0

    /** The SubscriptionInnerPageSource value of the feature page shown; it goes with a purchase. */
    var pageSource = AnalyticsManager.SubscriptionInnerPageSource.BLOCKERS_AND_PROFILE_VIEWERS.value

    private lateinit var subscriptionUIModel: SubscriptionUIModel
    /**
     * The first product of the model's options page. Any further products are ignored.
     */
    private lateinit var product: SubscriptionUIModel.PromotedSubs
    private var pageEnum = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription_single_offer)
        val model = pendingModel
        // Cleared on taking, so only one screen can use a start's model.
        pendingModel = null
        // A null model, a missing product list or an empty list all give null here. All three lead
        // to the warning toast and finish.
        val offered = model?.optionsPage?.products?.firstOrNull()
        if (model == null || offered == null) {
            Utilities.showToast(this, R.string.error_warning, 0)
            finish()
            return
        }
        subscriptionUIModel = model
        product = offered
        pageEnum = pendingPageSource.value
        val userSettings = SubscriptionDataManager.subscriptionStatusModel
        hideAnonymousStoryWatch = userSettings?.watchAnonymousStoryPromoModeEnabled ?: false
        // Set if either paid-user flag is true. With no settings it stays false.
        showNotFollowingBack = userSettings?.paidUserNotFollowingSelfBack == true || userSettings?.paidUserLostFollowers == true
        hideSuperFollow = userSettings?.hideSuperFollow ?: false

        initViewPager()
        findViewById<TextView>(R.id.text_view_single_offer_period).text = periodText(product)
        initTermsAndButtons(model, R.id.button_purchase_single_offer)

        // Product and views are ready before prices are asked for, since showPrices reads product.
        loadPrices()
    }

    private fun initViewPager() {
        pagerAdapter = initFeaturePager(SingleOfferFeatureList(this), SingleOfferPageChangeListener(this))
    }

    /** The full store price of the plan, e.g. "USD 59.99". */
    override fun showPrices(inventory: Inventory) {
        // A plan the store did not return leaves the price view as it was.
        val skuDetails = inventory.getSkuDetails(product.productId) ?: return
        val priceView = findViewById<TextView>(R.id.text_view_single_offer_price)
        // No rounding argument is passed. This screen has no rounding flag.
        priceView.text = storePrice(skuDetails)
        priceView.visibility = View.VISIBLE
    }

    override fun planSkus() = listOf(product.productId)

    override fun selectedSku() = product.productId

    override fun sendPurchase(purchase: Purchase) {
        // pageSource is read at send time, so it names the feature page shown when the purchase
        // completes.
        val request = purchaseRequest(purchase, subscriptionUIModel.metaId, AnalyticsManager.MainPageType.MAIN_SINGLE.value, pageEnum, pageSource)
        ModelLoader.sendRequest(request, SubscriptionOfferCallback(this))
    }

    companion object {
        // Handed over in process memory, as SubscriptionNewOptionsActivity does; taken by onCreate
        private var pendingModel: SubscriptionUIModel? = null
        private var pendingPageSource = AnalyticsManager.SubscriptionPageSource.UNKNOWN

        fun startActivity(context: Context, subscriptionUIModel: SubscriptionUIModel, pageSource: AnalyticsManager.SubscriptionPageSource) {
            // Must be set before startActivity, since onCreate reads them.
            pendingModel = subscriptionUIModel
            pendingPageSource = pageSource
            context.startActivity(Intent(context, SubscriptionSingleOfferActivity::class.java))
        }
    }
}
