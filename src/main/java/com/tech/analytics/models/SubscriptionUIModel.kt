/*
 * This is the paywall configuration, read from one JSONObject into nested Settings, OptionsPage,
 * PromotedSubs and SpecialOffer objects. Unlike the data models, it does not keep its JSON. Absent
 * settings and optionsPage objects give parts with default values, while an absent specialOffer
 * gives null.
 */
package com.tech.analytics.models

import org.json.JSONObject

/**
 * A paywall page as the backend configures it: which screen variant to use, the plans it offers,
 * and the exit offer. metaId names the page; it goes back with a purchase.
 * JSON: {"metaId": "...",
 *  "settings": {"offerCount": 3, "priceDisplay": 0, "screenType": 1},
 *  "optionsPage": {"products": [PromotedSubs, ...], "showTerms": true, "buttonText": "..."},
 *  "specialOffer": {"type": 1, "purchaseSubID": "..."}}
 */
class SubscriptionUIModel(o: JSONObject) {

    constructor(json: String) : this(JSONObject(json))

    /**
     * offerCount: how many plans the page offers (1 opens the single-offer screen);
     * priceDisplay: a PriceDisplayOption value; screenType: a SubscriptionScreenType value.
     */
    class Settings(o: JSONObject) {
        // All three settings read 0 when absent, so a page without settings has offerCount 0.
        private val offerCount: Int = o.optInt("offerCount")
        private val priceDisplay: Int = o.optInt("priceDisplay")
        private val screenType: Int = o.optInt("screenType")

        fun offerCount(): Int = offerCount
        fun priceDisplay(): Int = priceDisplay
        fun screenType(): Int = screenType
    }

    class OptionsPage(o: JSONObject) {
        /**
         * This is null when products is absent. Product entries that are not objects are skipped.
         */
        val products: List<PromotedSubs>? = o.listOrNull("products") { PromotedSubs(it) }
        val showTerms: Boolean = o.optBoolean("showTerms")
        val buttonText: String? = o.stringOrNull("buttonText")
    }

    /**
     * One plan: the store product, its period (periodCount of "month" or "week"), its length in
     * days and weeks, and how the page shows it.
     * JSON: {"productId": "...", "periodCount": 1, "periodTextSingular": "month",
     * "periodTextPlural": "months", "tag": "BEST", "isHighlighted": true, "isDiscountBase": false,
     * "period": "month", "showPerPeriod": true, "showSkuTitle": false, "durationDays": 30,
     * "durationWeeks": 4, "showDiscount": true}
     */
    class PromotedSubs(o: JSONObject) {
        val productId: String = o.optString("productId")
        /**
         * When periodCount is absent the plan counts as one period.
         */
        val periodCount: Int = o.optInt("periodCount", 1)
        val periodTextSingular: String? = o.stringOrNull("periodTextSingular")
        val periodTextPlural: String? = o.stringOrNull("periodTextPlural")
        val tag: String? = o.stringOrNull("tag")
        val isHighlighted: Boolean = o.optBoolean("isHighlighted")
        val isDiscountBase: Boolean = o.optBoolean("isDiscountBase")
        val period: String? = o.stringOrNull("period")
        val showPerPeriod: Boolean = o.optBoolean("showPerPeriod")
        val showSkuTitle: Boolean = o.optBoolean("showSkuTitle")
        /**
         * Both durations read 0 when absent.
         */
        val durationDays: Int = o.optInt("durationDays")
        val durationWeeks: Int = o.optInt("durationWeeks")
        val showDiscount: Boolean = o.optBoolean("showDiscount")
    }

    /** The offer shown when the user leaves the paywall. type 1 offers the plan purchaseSubID. */
    class SpecialOffer(o: JSONObject) {
        /**
         * The type reads 0 when absent.
         */
        val type: Int = o.optInt("type")
        val purchaseSubID: String? = o.stringOrNull("purchaseSubID")
    }

    val metaId: String = o.optString("metaId")
    /**
     * An absent settings object gives a Settings with every value 0.
     */
    private val settings: Settings = Settings(o.objectOrNull("settings") ?: JSONObject())
    val optionsPage: OptionsPage = OptionsPage(o.objectOrNull("optionsPage") ?: JSONObject())
    /**
     * This is null when the page configures no exit offer.
     */
    val specialOffer: SpecialOffer? = o.objectOrNull("specialOffer")?.let { SpecialOffer(it) }

    fun settings(): Settings = settings
}
