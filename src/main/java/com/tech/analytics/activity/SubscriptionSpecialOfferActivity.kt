package com.tech.analytics.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import app.analytics.data.AnalyticsManager
import app.analytics.data.SubscriptionDataManager
import app.ui.callbacks.SubscriptionOfferCallback
import app.util.Utilities
import app.util.XORCrypt
import com.tech.analytics.R
import com.tech.analytics.data.ModelLoader
import com.tech.analytics.managers.AppPreferences
import com.tech.analytics.models.SubscriptionPurchaseRequest
import com.tech.analytics.purchase.IabHelper
import com.tech.analytics.purchase.Inventory
import com.tech.analytics.purchase.Purchase
import java.text.DecimalFormat
import java.util.UUID

/**
 * The offer shown when the user leaves the paywall (SubscriptionNewOptionsActivity.onBackPressed).
 * Extras: "type" 1 names the plan ("purchaseSubID") and the page ("metaId"); any other type
 * offers the special offer of the paywall page in the user's settings. "pageEnum" is the page
 * source of the paywall. A purchase verified by the backend closes it (SubscriptionOfferCallback).
 */
class SubscriptionSpecialOfferActivity : BaseActivity() {

    override var canShowInterstitialAdOnViewDidLoad = false

    private var sku = ""
    private var metaId = ""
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
                showError(getString(R.string.cannot_purchase) + " " + result.userFriendlyMessage)
            }
        } else if (purchase != null) {
            verifyPurchase(purchase)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription_special_offer)
        pageEnum = intent.getIntExtra("pageEnum", 0)
        if (intent.getIntExtra("type", 0) == 1) {
            sku = intent.getStringExtra("purchaseSubID") ?: ""
            metaId = intent.getStringExtra("metaId") ?: ""
        } else {
            val page = SubscriptionDataManager.subscriptionStatusModel?.subscriptionPage()
            sku = page?.specialOffer?.purchaseSubID ?: ""
            metaId = page?.metaId ?: ""
        }
        if (sku.isEmpty()) {
            Utilities.showToast(this, R.string.error_warning, 0)
            finish()
            return
        }
        findViewById<Button>(R.id.button_purchase_special_offer).setOnClickListener { onPurchaseClicked() }
        findViewById<AppCompatImageButton>(R.id.closeButton).setOnClickListener { finish() }

        val inventory = SubscriptionDataManager.inventory
        if (inventory?.getSkuDetails(sku) != null) {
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

    /** The store price of the offered plan, e.g. "USD 29.99". */
    private fun showPrice(inventory: Inventory) {
        val skuDetails = inventory.getSkuDetails(sku) ?: return
        val priceView = findViewById<TextView>(R.id.text_view_special_offer_price)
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
            helper.queryInventoryAsync(true, null, listOf(sku)) { queryResult, inventory ->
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
            helper.launchPurchaseFlow(this, sku, IabHelper.ITEM_TYPE_SUBS, null, REQUEST_CODE_PURCHASE,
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
            metaId,
            AnalyticsManager.MainPageType.OFFER.value,
            pageEnum,
            AnalyticsManager.SubscriptionInnerPageSource.UNKNOWN.value,
            purchase.originalJson,
            purchase.token,
            purchase.sku,
            purchase.developerPayload
        )
        ModelLoader.sendRequest(request, SubscriptionOfferCallback(this))
    }

    /** An alert with the message and an OK button; nothing is shown once the screen is gone. */
    internal fun showError(message: String) {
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
    }
}
