/*
 * Stand-in for Google Play's in-app billing service (the IInAppBillingService, API 3 and 5, that
 * IabHelper binds to on a device), which can't be had here. It answers unpaid: billing is
 * supported, nothing is owned, store details exist only for the SKUs in the list given to
 * setSkuDetails, and the buy intent it hands out is never completed by anything, so a purchase
 * flow ends as not purchased. Only a test's own call to recordPurchase adds an owned purchase.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class InAppBillingService {
    private static final int RESULT_OK = 0;
    private static final int RESULT_DEVELOPER_ERROR = 5;

    private static final InAppBillingService INSTANCE = new InAppBillingService();

    private Context context;
    private final List<String> skuDetails = new ArrayList<>();
    private final List<String[]> purchases = new ArrayList<>(); // item type, purchase JSON, signature
    private int buyIntents; // the request code of the last buy intent, so each carries its own SKU

    private InAppBillingService() {
    }

    /** Takes the place of binding to the service. */
    public static InAppBillingService connect(Context context) {
        synchronized (INSTANCE) {
            INSTANCE.context = context.getApplicationContext();
        }
        return INSTANCE;
    }

    /** The store details (Play's SKU details JSON, one per product) the service answers with. */
    public static void setSkuDetails(List<String> detailsJson) {
        synchronized (INSTANCE) {
            INSTANCE.skuDetails.clear();
            INSTANCE.skuDetails.addAll(detailsJson);
        }
    }

    /** For tests only: records an owned purchase (Play's purchase JSON and its signature). */
    public static void recordPurchase(String itemType, String purchaseJson, String signature) {
        synchronized (INSTANCE) {
            INSTANCE.purchases.add(new String[]{itemType, purchaseJson, signature});
        }
    }

    /** Forgets the given store details and recorded purchases. */
    public static void reset() {
        synchronized (INSTANCE) {
            INSTANCE.skuDetails.clear();
            INSTANCE.purchases.clear();
        }
    }

    /**
     * Always RESULT_OK in this stub, whatever the API version and item type; Play answers per
     * version and type and can report billing unavailable.
     */
    public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
        return RESULT_OK;
    }

    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException {
        List<String> requested = skusBundle.getStringArrayList("ITEM_ID_LIST");
        Bundle answer = new Bundle();
        if (requested == null) {
            answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<>();
        for (String json : skuDetails) {
            try {
                JSONObject o = new JSONObject(json);
                if (requested.contains(o.optString("productId")) && type.equals(o.optString("type", type))) {
                    details.add(json);
                }
            } catch (JSONException e) {
                // a malformed entry is not a product
            }
        }
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException {
        return buyIntent(sku, type, developerPayload);
    }

    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
                                            String type, String developerPayload) throws RemoteException {
        // oldSkus is ignored in this stub, so the buy intent names only newSku; Play's call
        // replaces the listed subscriptions with the new one.
        return buyIntent(newSku, type, developerPayload);
    }

    // The purchase screen Play would show. Nothing here answers it, so no purchase is ever made.
    private synchronized Bundle buyIntent(String sku, String type, String developerPayload) {
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending")
                .putExtra("sku", sku)
                .putExtra("type", type)
                .putExtra("developerPayload", developerPayload);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, ++buyIntents, purchase, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : purchases) {
            if (purchase[0].equals(type)) {
                try {
                    skus.add(new JSONObject(purchase[1]).optString("productId"));
                } catch (JSONException e) {
                    skus.add("");
                }
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }
}
