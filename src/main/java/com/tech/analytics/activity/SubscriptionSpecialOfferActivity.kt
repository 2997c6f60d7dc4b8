/*
 * Offers one special plan, whose product and page come either from the intent extras or from the
 * paywall page in the user's settings. onCreate resolves sku and metaId and closes with a warning
 * when no product is found. Otherwise it wires the purchase and close buttons and asks for the
 * price. The same sku serves as the only plan and the selected one. The purchase is reported as
 * OFFER with the paywall's page source.
 */
package com.tech.analytics.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import app.analytics.data.AnalyticsManager
import app.analytics.data.SubscriptionDataManager
import app.ui.callbacks.SubscriptionOfferCallback
import app.util.Utilities
import com.tech.analytics.R
import com.tech.analytics.data.ModelLoader
import com.tech.analytics.purchase.Inventory
import com.tech.analytics.purchase.Purchase

/**
 * The offer shown when the user leaves the paywall (SubscriptionNewOptionsActivity.onBackPressed).
 * Extras: "type" 1 names the plan ("purchaseSubID") and the page ("metaId"); any other type
 * offers the special offer of the paywall page in the user's settings. "pageEnum" is the page
 * source of the paywall. A purchase verified by the backend closes it (SubscriptionOfferCallback).
 */
class SubscriptionSpecialOfferActivity : PaywallActivity() {

    /**
     * Empty until onCreate resolves it. Empty after resolving means there is no offer.
     */
    private var sku = ""
    private var metaId = ""
    private var pageEnum = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription_special_offer)
        pageEnum = intent.getIntExtra("pageEnum", 0)
        // With type 1 the intent names the plan directly. Any other value, including a missing
        // extra (0), reads the settings.
        if (intent.getIntExtra("type", 0) == 1) {
            sku = intent.getStringExtra("purchaseSubID") ?: ""
            metaId = intent.getStringExtra("metaId") ?: ""
        } else {
            // With no settings or no special offer, sku stays empty and the screen closes below.
            val page = SubscriptionDataManager.subscriptionStatusModel?.subscriptionPage()
            sku = page?.specialOffer?.purchaseSubID ?: ""
            metaId = page?.metaId ?: ""
        }
        // The check runs before any listener or price request, so a screen without a plan never
        // queries the store. A type-1 intent with no "purchaseSubID" is one such case.
        if (sku.isEmpty()) {
            Utilities.showToast(this, R.string.error_warning, 0)
            finish()
            return
        }
        findViewById<Button>(R.id.button_purchase_special_offer).setOnClickListener { onPurchaseClicked() }
        findViewById<AppCompatImageButton>(R.id.closeButton).setOnClickListener { finish() }

        loadPrices()
    }

    /** The store price of the offered plan, e.g. "USD 29.99". */
    override fun showPrices(inventory: Inventory) {
        // A plan the store did not return leaves the price view as it was.
        val skuDetails = inventory.getSkuDetails(sku) ?: return
        val priceView = findViewById<TextView>(R.id.text_view_special_offer_price)
        priceView.text = storePrice(skuDetails)
        priceView.visibility = View.VISIBLE
    }

    override fun planSkus() = listOf(sku)

    override fun selectedSku() = sku

    override fun sendPurchase(purchase: Purchase) {
        // The inner page source is UNKNOWN, since this screen has no feature pages.
        val request = purchaseRequest(purchase, metaId, AnalyticsManager.MainPageType.OFFER.value, pageEnum,
            AnalyticsManager.SubscriptionInnerPageSource.UNKNOWN.value)
        ModelLoader.sendRequest(request, SubscriptionOfferCallback(this))
    }
}
