/*
 * Turns one purchase record, given as a JSON string, into read-only fields, and keeps the raw
 * string unchanged beside them so it can be passed on exactly as it came. Every key is read with
 * an opt call, so a missing key gives an empty string, 0 or false instead of an exception. Only
 * text that is not a JSON object makes the constructor throw.
 */
package com.tech.analytics.purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned or just-bought item, parsed from the purchase JSON the billing service signs.
 */
public class Purchase {
    private final String mItemType;
    private final String mOrderId;
    private final String mSku;
    private final long mPurchaseTime;
    private final String mDeveloperPayload;
    private final String mToken;
    private final String mOriginalJson;
    private final boolean mIsAutoRenewing;

    Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mDeveloperPayload = o.optString("developerPayload");
        // The "token" key wins. "purchaseToken" is used only when "token" is absent, and the
        // result is an empty string when both are missing.
        mToken = o.optString("token", o.optString("purchaseToken"));
        mIsAutoRenewing = o.optBoolean("autoRenewing");
    }

    String getItemType() {
        return mItemType;
    }

    long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public boolean isAutoRenewing() {
        return mIsAutoRenewing;
    }
}
