/*
 * Collects what one queryInventory run finds: the verified purchases and the store details, both
 * keyed by SKU, for the caller to look up afterwards. IabHelper fills it through the
 * package-private add methods. It also reads getAllOwnedSkus to build its details query.
 */
package com.tech.analytics.purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What one inventory query found: the store details of the queried products and the purchases
 * the user owns whose signature checked out.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    /**
     * Package-private, so only classes in this package can create one.
     */
    Inventory() {
    }

    /** Store details of a product, or null when the store did not return it. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /** The owned purchase made most recently, or null when nothing is owned. */
    public Purchase getLastPurchase() {
        Purchase last = null;
        for (Purchase purchase : mPurchaseMap.values()) {
            // The strict comparison keeps the first purchase met on a tie, and HashMap order
            // decides which one that is.
            if (last == null || purchase.getPurchaseTime() > last.getPurchaseTime()) {
                last = purchase;
            }
        }
        return last;
    }

    List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<>();
        for (Purchase purchase : mPurchaseMap.values()) {
            if (purchase.getItemType().equals(itemType)) {
                result.add(purchase.getSku());
            }
        }
        return result;
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        // Keyed by SKU alone, so a later purchase with the same SKU, of either item type, replaces
        // the earlier one.
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
