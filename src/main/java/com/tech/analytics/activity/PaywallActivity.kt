/*
 * Billing for the subscription screens runs through one owned IabHelper. loadPrices uses the
 * shared inventory when it is complete; otherwise initIAB sets up billing, queries the plans and
 * hands them to showPrices. A tap on the purchase button goes through onPurchaseClicked, which
 * sets billing up first when it is missing and then launches the store's flow. The store's result
 * comes back through onActivityResult to purchaseFinishedListener. Every successful or already
 * owned purchase ends in verifyPurchase and the subclass's sendPurchase. Subclasses supply the
 * plan list, the chosen product, and how prices and purchases are shown and sent.
 */
package com.tech.analytics.activity

import android.content.Intent
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.analytics.data.SubscriptionDataManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.util.Utilities
import app.util.XORCrypt
import com.tech.analytics.R
import com.tech.analytics.managers.AppPreferences
import com.tech.analytics.models.SubscriptionPurchaseRequest
import com.tech.analytics.models.SubscriptionUIModel
import com.tech.analytics.purchase.IabHelper
import com.tech.analytics.purchase.Inventory
import com.tech.analytics.purchase.Purchase
import com.tech.analytics.purchase.SkuDetails
import com.tech.analytics.util.InfiniteCirclePageIndicator
import com.tech.analytics.util.InfinitePagerAdapter
import com.tech.analytics.util.InfiniteViewPager
import java.text.DecimalFormat
import java.util.UUID

/**
 * What the plain, single-offer and special-offer paywalls share: the feature carousel, the terms
 * and buttons, billing setup and the store's plans (an owned subscription is verified at once instead of being bought again), the purchase
 * flow, and sending a purchase to the backend. A failed setup or query closes the screen with a
 * toast; a failed purchase shows an alert, except when the user closed the store's screen.
 */
abstract class PaywallActivity : BaseActivity() {

    /**
     * The screen's only billing connection. initIAB replaces it after disposing the old one, and
     * onDestroy disposes it. A null means billing was never set up or the screen is gone.
     */
    private var mHelper: IabHelper? = null

    /** The products asked from the store. */
    protected abstract fun planSkus(): List<String>

    /** The product the purchase button buys; null buys nothing. */
    protected abstract fun selectedSku(): String?

    protected abstract fun showPrices(inventory: Inventory)

    /** Sends the purchase to the backend (see [purchaseRequest]); the screen's callback takes the answer. */
    protected abstract fun sendPurchase(purchase: Purchase)

    /**
     * The progress dialog is hidden before the destroyed check, so it never stays up once the
     * store answers.
     */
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
            // A success with no purchase object does nothing.
            verifyPurchase(purchase)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The helper takes the result when it belongs to its purchase flow; otherwise, or when
        // there is no helper, the base class gets it.
        if (mHelper?.handleActivityResult(requestCode, resultCode, data) != true) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        mHelper?.dispose()
        mHelper = null
        super.onDestroy()
    }

    /** The feature carousel: [pages] in an endless pager with its dot indicator. */
    protected fun initFeaturePager(pages: List<Fragment>, listener: ViewPager.OnPageChangeListener): InfinitePagerAdapter {
        val adapter = InfinitePagerAdapter(object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount(): Int = pages.size
            override fun getItem(position: Int): Fragment = pages[position]
        })
        val viewPager = findViewById<InfiniteViewPager>(R.id.view_pager_sub)
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(listener)
        val indicator = findViewById<InfiniteCirclePageIndicator>(R.id.infinite_circle_page_indicator)
        indicator.setSnap(true)
        indicator.setViewPager(viewPager)
        return adapter
    }

    /** The terms (when the page shows them), the purchase button with the page's text, and the close button. */
    protected fun initTermsAndButtons(model: SubscriptionUIModel, purchaseButtonId: Int) {
        val termsView = findViewById<TextView>(R.id.textview_subscription_terms)
        if (model.optionsPage.showTerms) {
            termsView.movementMethod = ScrollingMovementMethod()
            termsView.visibility = View.VISIBLE
        } else {
            termsView.visibility = View.GONE
        }
        val purchaseButton = findViewById<Button>(purchaseButtonId)
        model.optionsPage.buttonText?.let { purchaseButton.text = it }
        purchaseButton.setOnClickListener { onPurchaseClicked() }
        findViewById<AppCompatImageButton>(R.id.closeButton).setOnClickListener { finish() }
    }

    /** A plan's length, e.g. "12 months" or "1 month". */
    protected fun periodText(product: SubscriptionUIModel.PromotedSubs): String {
        // A count of 1 takes the singular word: 12 with "months" gives "12 months", and a missing
        // word leaves "12 ".
        val periodText = if (product.periodCount == 1) product.periodTextSingular else product.periodTextPlural
        return String.format("%d %s", product.periodCount, periodText ?: "")
    }

    /** The store price, e.g. "USD 59.99"; with [rounded] a whole price drops ".00". */
    protected fun storePrice(skuDetails: SkuDetails, rounded: Boolean = false): String {
        // Micros are millionths, so 59990000 gives 59.99 and "USD 59.99". With rounded, 60000000
        // gives 60.0, which is whole, so the result is "USD 60". DecimalFormat follows the default
        // locale, so the decimal separator may be a comma.
        val price = skuDetails.priceAmountMicros / 1000000.0
        val format = if (rounded && price == Math.floor(price)) "0" else "0.00"
        return String.format("%s %s", skuDetails.priceCurrencyCode, DecimalFormat(format).format(price))
    }

    /** The shared inventory serves when it has every plan; otherwise the store is asked. */
    protected fun loadPrices() {
        val inventory = SubscriptionDataManager.inventory
        // A single plan missing from the shared inventory is enough to ask the store again.
        if (inventory != null && planSkus().all { inventory.getSkuDetails(it) != null }) {
            showPrices(inventory)
        } else {
            initIAB(false)
        }
    }

    /** Sets up billing and asks the store for the plans; with continueWithPurchase the purchase then starts. */
    protected fun initIAB(continueWithPurchase: Boolean) {
        // The old helper is disposed first, so only the newest one acts; its late callbacks see
        // isDisposed and stop.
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
            helper.queryInventoryAsync(true, null, planSkus()) { queryResult, inventory ->
                if (isDestroyed || helper.isDisposed) {
                    return@queryInventoryAsync
                }
                Utilities.hideProgressDialog()
                // A failed query or a missing inventory leaves no prices to show, so the screen
                // closes.
                if (queryResult.isFailure || inventory == null) {
                    Utilities.showToast(this, getString(R.string.cannot_purchase), 1)
                    finish()
                    return@queryInventoryAsync
                }
                showPrices(inventory)
                val ownedPurchase = inventory.lastPurchase
                // Verifying the owned subscription takes precedence over continueWithPurchase, so
                // no second purchase starts.
                if (ownedPurchase != null) {
                    verifyPurchase(ownedPurchase)
                } else if (continueWithPurchase) {
                    onPurchaseClicked()
                }
            }
        }
    }

    protected fun onPurchaseClicked() {
        val helper = mHelper
        // With no billing yet, billing is set up here. The query's callback then calls this method
        // again once the plans are known, unless a purchase is already owned.
        if (helper == null) {
            initIAB(true)
            return
        }
        // A tap while billing is busy is ignored, so two flows cannot overlap
        if (helper.isAsyncInProgress) {
            return
        }
        // Setup has not completed on this helper, so no flow can be launched.
        if (!helper.setupDone) {
            Utilities.showToast(this, getString(R.string.cannot_purchase), 1)
            return
        }
        // When no product is chosen, nothing starts and no progress dialog is shown.
        val sku = selectedSku() ?: return
        Utilities.showProgressDialog(this)
        try {
            // A fresh random string goes with each flow as its extra data. It comes back as the
            // purchase's developerPayload, which purchaseRequest passes on.
            helper.launchPurchaseFlow(this, sku, IabHelper.ITEM_TYPE_SUBS, null, REQUEST_CODE_PURCHASE,
                purchaseFinishedListener, UUID.randomUUID().toString())
        } catch (e: Exception) {
            // A launch that throws must hide the dialog itself, because the flow's listener will
            // not close it.
            Utilities.hideProgressDialog()
            Utilities.showToast(this, getString(R.string.error_warning), 1)
        }
    }

    private fun verifyPurchase(purchase: Purchase) {
        Utilities.showProgressDialog(this)
        // The product is remembered before the backend answers, whatever that answer turns out to
        // be.
        AppPreferences.subscriptionSku = purchase.sku
        sendPurchase(purchase)
    }

    /**
     * Packs the store's receipt JSON, token, product and payload together with the screen's
     * identifiers for the backend.
     */
    protected fun purchaseRequest(purchase: Purchase, metaId: String, screenEnum: Int, pageEnum: Int, innerPageEnum: Int) =
        SubscriptionPurchaseRequest(metaId, screenEnum, pageEnum, innerPageEnum, purchase.originalJson, purchase.token,
            purchase.sku, purchase.developerPayload)

    /** An alert with the message and an OK button; nothing is shown once the screen is gone. */
    fun alert(message: String) {
        // Callbacks can arrive after the screen is gone, and a dialog needs a live window.
        if (isDestroyed) {
            return
        }
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.dialog_ok, null)
            .show()
    }

    companion object {
        /**
         * The helper recognises its store result in onActivityResult by this code, so the code
         * must not clash with the screen's other request codes.
         */
        private const val REQUEST_CODE_PURCHASE = 10003
    }
}
