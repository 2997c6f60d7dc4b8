/*
 * Wraps the Play billing service for one app. startSetup connects and records what the service
 * supports; only after that may launchPurchaseFlow, handleActivityResult and queryInventoryAsync
 * run. The state of a purchase flow (request code, listener, item type) is kept in fields between
 * launchPurchaseFlow and the activity's later call to handleActivityResult. mAsyncInProgress,
 * guarded by the synchronized flagStartAsync and flagEndAsync pair, lets only one flow or
 * inventory query run at a time; a second start throws. Inventory queries run on a new thread and
 * reach their listener through a handler on the main looper, and every purchase must pass
 * verifySignature before it counts.
 */
package com.tech.analytics.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play In-app Billing v3 helper: connects to the billing service, queries owned purchases
 * and store details, and runs the purchase flow, whose result the activity hands back through
 * handleActivityResult. Every purchase is checked against the app's public key; one whose
 * signature does not verify is never reported as bought or owned.
 * One asynchronous operation at a time; listeners are called on the main thread.
 */
public class IabHelper {
    /**
     * Response codes the billing service itself returns. 0 is the only success, and
     * IabResult.isSuccess compares against it.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Codes the helper makes up for its own failures. All are negative, so they never clash with
     * the service's codes above, and getResponseDesc names each of them.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_SUBSCRIPTION_UPDATE_NOT_AVAILABLE = -1011;

    /**
     * Item types passed to the service. They also tag each Purchase, so Inventory can split owned
     * SKUs by type.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    // Keys of the bundles and intents the billing service answers with
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    private static final String TAG = "IabHelper";

    private boolean mDebugLog = false;
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    /**
     * Filled by startSetup. launchPurchaseFlow refuses subscriptions or replacements when these
     * are false, and queryInventory skips subscriptions when the first one is false.
     */
    private boolean mSubscriptionsSupported = false;
    private boolean mSubscriptionUpdateSupported = false;
    /**
     * Set by flagStartAsync and cleared by flagEndAsync. A purchase flow that opened its screen
     * keeps it set until handleActivityResult runs.
     */
    private boolean mAsyncInProgress = false;
    /**
     * Name of the running asynchronous operation, empty when none. It is used only in the message
     * flagStartAsync throws.
     */
    private String mAsyncOperation = "";

    private Context mContext;
    private final String mPackageName;
    /**
     * Null until the posted setup runnable runs, and null again after dispose. Background queries
     * read it only through service().
     */
    private InAppBillingService mService;
    /**
     * Handler on the main looper. It delivers setup and inventory results on the main thread
     * whatever thread started the operation.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    // Public key (base64 X.509) the purchase signatures are checked against
    private final String mSignatureBase64;

    // The purchase flow in progress
    private int mRequestCode;
    /**
     * Kept from launchPurchaseFlow until handleActivityResult, so the parsed Purchase gets the
     * type of the flow that started it.
     */
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept instead of the passed one, so the helper is not tied to
        // the lifetime of an activity.
        mContext = ctx.getApplicationContext();
        mPackageName = ctx.getPackageName();
        mSignatureBase64 = base64PublicKey;
    }

    public boolean getDebugLog() {
        return mDebugLog;
    }

    public void setDebugLog(boolean debugLog) {
        mDebugLog = debugLog;
    }

    public boolean getSetupDone() {
        return mSetupDone;
    }

    public boolean isDisposed() {
        return mDisposed;
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * Operations call this first. handleActivityResult is the exception: it compares the request
     * code before calling it.
     */
    public void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    /**
     * Connects to the billing service and checks that it supports subscriptions. The listener is
     * called on the main thread, as a service connection would be.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        logDebug("Starting in-app billing setup.");
        // The connection is made on the calling thread, but its use is posted to the main handler.
        // The support checks and the listener therefore always run on the main thread.
        final InAppBillingService service = InAppBillingService.connect(mContext);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // dispose may run before this posted runnable does. In that case the connection is
                // dropped and the listener is never called.
                if (mDisposed) {
                    return;
                }
                mService = service;
                IabResult result;
                try {
                    // Version 3 support for subscriptions decides the whole setup. Any other
                    // answer leaves mSetupDone false, so every later operation throws, even for
                    // one-time products.
                    int response = mService.isBillingSupported(3, mPackageName, ITEM_TYPE_SUBS);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        mSubscriptionsSupported = true;
                        // launchPurchaseFlow calls getBuyIntentToReplaceSkus with version 5, so
                        // this check gates subscription replacements.
                        mSubscriptionUpdateSupported =
                                mService.isBillingSupported(5, mPackageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                        mSetupDone = true;
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
                    } else {
                        result = new IabResult(response, "Error checking for billing v3 support.");
                    }
                } catch (RemoteException e) {
                    // A RemoteException leaves mSetupDone false, so startSetup may be called
                    // again.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                if (listener != null) {
                    listener.onIabSetupFinished(result);
                }
            }
        });
    }

    /** Drops the service connection. The helper cannot be used afterwards. */
    public void dispose() {
        mSetupDone = false;
        mDisposed = true;
        mContext = null;
        // With mService cleared, a query still running on its thread fails through service() with
        // a RemoteException instead of using the dropped connection.
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Asks the billing service for the purchase screen of sku and starts it for requestCode. When
     * oldSkus is not empty the purchase replaces those subscriptions. The listener gets the result
     * once the activity passes it to handleActivityResult, or at once when the flow cannot start.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus,
                                   int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // From here on, every early exit goes through endPurchase, which clears the async flag.
        // Without that, every later operation would throw in flagStartAsync.
        flagStartAsync("launchPurchaseFlow");
        if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
            endPurchase(listener, new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."));
            return;
        }
        // Null and empty oldSkus both mean a plain purchase. For example, oldSkus ["a"] with sku
        // "b" asks the service to replace a with b, which needs version 5 support.
        boolean replaces = oldSkus != null && !oldSkus.isEmpty();
        if (replaces && !mSubscriptionUpdateSupported) {
            endPurchase(listener, new IabResult(IABHELPER_SUBSCRIPTION_UPDATE_NOT_AVAILABLE, "Subscription updates are not available."));
            return;
        }
        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            // The replacing call uses API version 5 and the plain one version 3, matching the two
            // checks made in startSetup.
            Bundle buyIntentBundle = replaces
                    ? mService.getBuyIntentToReplaceSkus(5, mPackageName, oldSkus, sku, itemType, extraData)
                    : mService.getBuyIntent(3, mPackageName, sku, itemType, extraData);
            // A bundle without RESPONSE_CODE counts as success.
            int response = buyIntentBundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                endPurchase(listener, new IabResult(response, "Unable to buy item"));
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored for handleActivityResult, which matches the activity's result by mRequestCode
            // and reports to this listener. The async flag stays set until then.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            endPurchase(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."));
        } catch (RemoteException e) {
            endPurchase(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"));
        }
    }

    /**
     * Used for every failure before the purchase screen opens. It frees the async slot first, so
     * the listener may start another operation, then reports with a null purchase.
     */
    private void endPurchase(OnIabPurchaseFinishedListener listener, IabResult result) {
        flagEndAsync();
        if (listener != null) {
            listener.onIabPurchaseFinished(result, null);
        }
    }

    /**
     * Takes the result of the purchase screen. Returns false when requestCode is not the one of
     * the running purchase flow, so the activity handles it itself. A purchase is reported only
     * when its signature verifies against the public key.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // This comparison comes before the disposed and setup checks, so results meant for the
        // activity are returned as false even after dispose. The flag and listener are cleared
        // only for a matching code.
        if (requestCode != mRequestCode) {
            return false;
        }
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        flagEndAsync();
        // The listener is taken and cleared before it is called. Each flow therefore reports once,
        // and a new flow launched from the callback keeps its own listener.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // Order matters here. A cancel is reported as -1005 even when data is null, and null data
        // is caught before the result code is compared with RESULT_OK.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else {
            // A missing RESPONSE_CODE in the returned intent again counts as success.
            int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (responseCode != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(responseCode, "Problem purchasing item.");
            } else if (purchaseData == null || dataSignature == null) {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
            } else {
                try {
                    // The purchase is parsed before the signature check. On a mismatch the
                    // listener gets the parsed Purchase together with the -1003 result, so only
                    // result.isSuccess marks it as bought.
                    purchase = new Purchase(mPurchasingItemType, purchaseData);
                    if (verifySignature(mSignatureBase64, purchaseData, dataSignature)) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                    } else {
                        result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
                    }
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase finished: " + result);
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
        return true;
    }

    /**
     * Queries the owned purchases and, when querySkuDetails is set, the store details of the owned
     * products plus the given ones, on a background thread. The listener gets the inventory (or
     * null on failure) on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // The service calls block, so they run on a plain thread. The listener is brought back to
        // the main thread through mMainHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                int response;
                try {
                    response = queryInventory(inventory, querySkuDetails, moreItemSkus, moreSubsSkus);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                // Any non-OK code, including -1003 from a failed signature, gives a null
                // inventory, even when some purchases were already added.
                final IabResult result = response == BILLING_RESPONSE_RESULT_OK
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.")
                        : new IabResult(response, "Error refreshing inventory.");
                final Inventory inv = response == BILLING_RESPONSE_RESULT_OK ? inventory : null;
                // The flag is cleared on the worker thread before the result is posted, so the
                // listener may start a new operation at once.
                flagEndAsync();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the helper was disposed while the query ran, the result is dropped
                        // and the listener is not called.
                        if (!mDisposed && listener != null) {
                            listener.onQueryInventoryFinished(result, inv);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Steps run in order and stop at the first non-OK code: one-time purchases, their details,
     * then, when subscriptions are supported, subscription purchases and their details. For
     * example, a failed one-time purchases query returns its code, and no subscription call is
     * made.
     */
    private int queryInventory(Inventory inv, boolean querySkuDetails, List<String> moreItemSkus,
                               List<String> moreSubsSkus) throws RemoteException, JSONException {
        int response = queryPurchases(inv, ITEM_TYPE_INAPP);
        if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
            response = querySkuDetails(inv, ITEM_TYPE_INAPP, moreItemSkus);
        }
        if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
            response = queryPurchases(inv, ITEM_TYPE_SUBS);
            if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                response = querySkuDetails(inv, ITEM_TYPE_SUBS, moreSubsSkus);
            }
        }
        return response;
    }

    /**
     * Pages through the owned purchases, passing each continuation token back until the service
     * returns none. A null token starts at the first page.
     */
    private int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
        boolean verificationFailed = false;
        String continueToken = null;
        do {
            Bundle ownedItems = service().getPurchases(3, mPackageName, itemType, continueToken);
            int response = ownedItems.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            // An error on any page returns at once. Purchases from earlier pages stay in inv.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The item list key must be present even though its value is not read. The data and
            // signature lists are paired by index.
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST) || purchaseDataList == null || signatureList == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                // A purchase whose signature fails is left out, but paging goes on. The failure is
                // reported only after the last page.
                if (verifySignature(mSignatureBase64, purchaseData, signatureList.get(i))) {
                    inv.addPurchase(new Purchase(itemType, purchaseData));
                } else {
                    verificationFailed = true;
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Asks for the details of the owned SKUs of itemType plus moreSkus. For example, owned [a, b]
     * and moreSkus [b, c] give the query list [a, b, c]: owned SKUs come first and duplicates are
     * dropped.
     */
    private int querySkuDetails(Inventory inv, String itemType, List<String> moreSkus) throws RemoteException, JSONException {
        ArrayList<String> skuList = new ArrayList<>(inv.getAllOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }
        // With no SKUs there is no service call and the result is success. The inventory then
        // holds no details for this type.
        if (skuList.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle skuDetails = service().getSkuDetails(3, mPackageName, itemType, querySkus);
        ArrayList<String> detailsList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        // When the details list is missing, an error code from the bundle is passed on, and a
        // missing list with an OK code counts as a bad response. A list that is present is used
        // without looking at the code.
        if (detailsList == null) {
            int response = skuDetails.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        for (String json : detailsList) {
            inv.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    // The helper can be disposed while a query runs on its thread
    private InAppBillingService service() throws RemoteException {
        // The field is read once into a local, so a dispose between the null check and the
        // caller's use cannot turn the returned service into null.
        InAppBillingService service = mService;
        if (service == null) {
            throw new RemoteException("Billing service disconnected");
        }
        return service;
    }

    /**
     * True when signature is a valid SHA1withRSA signature of signedData for the base64 X.509
     * public key. Nothing verifies without a key.
     */
    private static boolean verifySignature(String base64PublicKey, String signedData, String signature) {
        // A null or empty key, data or signature gives false before any crypto work.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Calling before setup throws an IllegalStateException instead of reaching any listener.
     */
    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Synchronized because the inventory thread ends its operation with flagEndAsync while the
     * main thread may be starting the next one.
     */
    private synchronized void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    private synchronized void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    /** Text for a response code, such as "4:Item Unavailable" or "-1005:User cancelled". */
    static String getResponseDesc(int code) {
        // Codes not listed fall to the default. For example, 2 gives "2:Unknown" and -1007 gives
        // "-1007:Unknown".
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item Unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "5:Developer Error";
            case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item Not Owned";
            case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception";
            case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return "-1003:Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
            case IABHELPER_UNKNOWN_ERROR: return "-1008:Unknown error";
            case IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE: return "-1009:Subscriptions not available";
            case IABHELPER_SUBSCRIPTION_UPDATE_NOT_AVAILABLE: return "-1011:Subscription updates not available";
            default: return code + ":Unknown";
        }
    }
}
