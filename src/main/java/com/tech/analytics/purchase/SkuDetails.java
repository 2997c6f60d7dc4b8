/*
 * Parses one product listing from a JSON string into its id, title, price in micros and currency
 * code. Each key is read with an opt call, so a missing one gives an empty string or 0, and only
 * text that is not a JSON object throws.
 */
package com.tech.analytics.purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of one product, parsed from the JSON the billing service returns.
 */
public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;

    SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mTitle = o.optString("title");
        // A listing without this key reads as 0 micros, which looks the same as a free item.
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    /** Price in millionths of the currency unit: 9 990 000 is 9.99. */
    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }
}
