package com.tech.analytics.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import app.analytics.data.AdidStore
import app.analytics.data.AnalyticsManager
import app.analytics.data.SubscriptionChangedEvent
import app.analytics.data.SubscriptionDataManager
import app.jsengine.model.AnalyticsSettings
import app.ui.callbacks.SubscriptionFeatureList2
import app.ui.callbacks.SubscriptionPageChangeListener2
import app.util.Utilities
import app.util.XORCrypt
import com.tech.analytics.R
import com.tech.analytics.api.ApiError
import com.tech.analytics.data.ModelLoader
import com.tech.analytics.managers.AppPreferences
import com.tech.analytics.models.SubscriptionPurchaseRequest
import com.tech.analytics.models.SubscriptionUIModel
import com.tech.analytics.purchase.IabHelper
import com.tech.analytics.purchase.Inventory
import com.tech.analytics.purchase.Purchase
import com.tech.analytics.util.InfiniteCirclePageIndicator
import com.tech.analytics.util.InfinitePagerAdapter
import com.tech.analytics.util.InfiniteViewPager
import org.greenrobot.eventbus.EventBus
import java.text.DecimalFormat
import java.util.UUID

/**
 * The subscription screen for a page that offers one plan (offerCount 1): the feature carousel,
 * the plan with its store price, and the purchase. A purchase verified by the backend closes the
 * screen with RESULT_OK and posts SubscriptionChangedEvent.
 */
class SubscriptionSingleOfferActivity : BaseActivity() {

    override var canShowInterstitialAdOnViewDidLoad = false

    // Feature pages shown or left out in SubscriptionFeatureList2, from the user's settings
    var hideAnonymousStoryWatch = false
    var showNotFollowingBack = false
    var hideSuperFollow = false

    var pagerAdapter: InfinitePagerAdapter? = null
    var currentPage = 0

    /** The SubscriptionInnerPageSource value of the feature page shown; it goes with a purchase. */
    var pageSource = AnalyticsManager.SubscriptionInnerPageSource.BLOCKERS_AND_PROFILE_VIEWERS.value

    private lateinit var subscriptionUIModel: SubscriptionUIModel
    private lateinit var product: SubscriptionUIModel.PromotedSubs
    private var pageEnum = 0
    private var mHelper: IabHelper? = null

    private val purchaseFinishedListener = IabHelper.OnIabPurchaseFinishedListener { result, purchase ->
        Utilities.hideProgressDialog()
        if (isDestroyed) {
            return@OnIabPurchaseFinishedListener
        }
        if (result.isFailure) {
            // The user closing the store's purchase screen is no error
            if (result.responseCode != IabHelper.IABHELPER_USER_CANCELLED) {
                alert(getString(R.string.cannot_purchase) + " " + result.userFriendlyMessage)
            }
        } else if (purchase != null) {
            verifyPurchase(purchase)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription_single_offer)
        val model = pendingModel
        pendingModel = null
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
        showNotFollowingBack = userSettings?.paidUserNotFollowingSelfBack == true || userSettings?.paidUserLostFollowers == true
        hideSuperFollow = userSettings?.hideSuperFollow ?: false

        initViewPager()
        val periodText = if (product.periodCount == 1) product.periodTextSingular else product.periodTextPlural
        findViewById<TextView>(R.id.text_view_single_offer_period).text = String.format("%d %s", product.periodCount, periodText ?: "")
        val termsView = findViewById<TextView>(R.id.textview_subscription_terms)
        if (model.optionsPage.showTerms) {
            termsView.movementMethod = ScrollingMovementMethod()
            termsView.visibility = View.VISIBLE
        } else {
            termsView.visibility = View.GONE
        }
        val purchaseButton = findViewById<Button>(R.id.button_purchase_single_offer)
        model.optionsPage.buttonText?.let { purchaseButton.text = it }
        purchaseButton.setOnClickListener { onPurchaseClicked() }
        findViewById<AppCompatImageButton>(R.id.closeButton).setOnClickListener { finish() }

        val inventory = SubscriptionDataManager.inventory
        if (inventory?.getSkuDetails(product.productId) != null) {
            showPrice(inventory)
        } else {
            initIAB(false)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (mHelper?.handleActivityResult(requestCode, resultCode, data) != true) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        mHelper?.dispose()
        mHelper = null
        super.onDestroy()
    }

    private fun initViewPager() {
        val pages = SubscriptionFeatureList2(this)
        val adapter = InfinitePagerAdapter(object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount(): Int = pages.size
            override fun getItem(position: Int): Fragment = pages[position]
        })
        pagerAdapter = adapter
        val viewPager = findViewById<InfiniteViewPager>(R.id.view_pager_sub)
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(SubscriptionPageChangeListener2(this))
        val indicator = findViewById<InfiniteCirclePageIndicator>(R.id.infinite_circle_page_indicator)
        indicator.setSnap(true)
        indicator.setViewPager(viewPager)
    }

    /** The full store price of the plan, e.g. "USD 59.99". */
    private fun showPrice(inventory: Inventory) {
        val skuDetails = inventory.getSkuDetails(product.productId) ?: return
        val priceView = findViewById<TextView>(R.id.text_view_single_offer_price)
        priceView.text = String.format("%s %s", skuDetails.priceCurrencyCode,
            DecimalFormat("0.00").format(skuDetails.priceAmountMicros / 1000000.0))
        priceView.visibility = View.VISIBLE
    }

    /**
     * Sets up billing and asks the store for the plan. An owned subscription is verified at once
     * instead of being bought again; otherwise, with continueWithPurchase, the purchase starts.
     * A failed setup or query closes the screen with a toast.
     */
    private fun initIAB(continueWithPurchase: Boolean) {
        mHelper?.dispose()
        val helper = IabHelper(this, XORCrypt.decrypt(Utilities.getEncryptedPublicKeyIAP()))
        mHelper = helper
        helper.debugLog = false
        Utilities.showProgressDialog(this)
        helper.startSetup { setupResult ->
            if (isDestroyed || helper.isDisposed) {
                return@startSetup
            }
            if (setupResult.isFailure) {
                Utilities.hideProgressDialog()
                Utilities.showToast(this, String.format("%s: %s", getString(R.string.cannot_purchase), setupResult.userFriendlyMessage), 1)
                finish()
                return@startSetup
            }
            helper.queryInventoryAsync(true, null, listOf(product.productId)) { queryResult, inventory ->
                if (isDestroyed || helper.isDisposed) {
                    return@queryInventoryAsync
                }
                Utilities.hideProgressDialog()
                if (queryResult.isFailure || inventory == null) {
                    Utilities.showToast(this, getString(R.string.cannot_purchase), 1)
                    finish()
                    return@queryInventoryAsync
                }
                showPrice(inventory)
                val ownedPurchase = inventory.lastPurchase
                if (ownedPurchase != null) {
                    verifyPurchase(ownedPurchase)
                } else if (continueWithPurchase) {
                    onPurchaseClicked()
                }
            }
        }
    }

    private fun onPurchaseClicked() {
        val helper = mHelper
        if (helper == null) {
            initIAB(true)
            return
        }
        // A tap while billing is busy is ignored, so two flows cannot overlap
        if (helper.isAsyncInProgress) {
            return
        }
        if (!helper.setupDone) {
            Utilities.showToast(this, getString(R.string.cannot_purchase), 1)
            return
        }
        Utilities.showProgressDialog(this)
        try {
            helper.launchPurchaseFlow(this, product.productId, IabHelper.ITEM_TYPE_SUBS, null, REQUEST_CODE_PURCHASE,
                purchaseFinishedListener, UUID.randomUUID().toString())
        } catch (e: Exception) {
            Utilities.hideProgressDialog()
            Utilities.showToast(this, getString(R.string.error_warning), 1)
        }
    }

    private fun verifyPurchase(purchase: Purchase) {
        Utilities.showProgressDialog(this)
        AppPreferences.subscriptionSku = purchase.sku
        val request = SubscriptionPurchaseRequest(
            subscriptionUIModel.metaId,
            AnalyticsManager.MainPageType.MAIN_SINGLE.value,
            pageEnum,
            pageSource,
            purchase.originalJson,
            purchase.token,
            purchase.sku,
            purchase.developerPayload
        )
        ModelLoader.sendRequest(request) { settings, error ->
            if (!isDestroyed) {
                runOnUiThread { onPurchaseVerified(settings, error) }
            }
        }
    }

    /** Closes the screen as subscribed, or shows the backend's error. */
    private fun onPurchaseVerified(settings: AnalyticsSettings?, error: ApiError?) {
        Utilities.hideProgressDialog()
        if (settings != null) {
            AdidStore.SubscriptionStore.clearProductIds()
            setResult(Activity.RESULT_OK)
            finish()
            EventBus.getDefault().postSticky(SubscriptionChangedEvent())
        } else {
            alert(error?.message ?: getString(R.string.error))
        }
    }

    private fun alert(message: String) {
        if (isDestroyed) {
            return
        }
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.dialog_ok, null)
            .show()
    }

    companion object {
        private const val REQUEST_CODE_PURCHASE = 10003

        // Handed over in process memory, as SubscriptionNewOptionsActivity does; taken by onCreate
        private var pendingModel: SubscriptionUIModel? = null
        private var pendingPageSource = AnalyticsManager.SubscriptionPageSource.UNKNOWN

        fun startActivity(context: Context, subscriptionUIModel: SubscriptionUIModel, pageSource: AnalyticsManager.SubscriptionPageSource) {
            pendingModel = subscriptionUIModel
            pendingPageSource = pageSource
            context.startActivity(Intent(context, SubscriptionSingleOfferActivity::class.java))
        }

        fun logTag(): String = "SubscriptionSingleOffer"
    }
}
