package app.cache.disk;

import android.webkit.JavascriptInterface;

/**
 * Interface used from [JsEngine] and should be implemented by classes to allow exposing
 * the role to be added to the [JsEngine]
 */
public interface VastJsInterface {

    /**
     * Clears the currently cached VAST offers
     */
    @JavascriptInterface
    boolean resetVastCache();

    /**
     * Commits a VAST offer
     *
     * @param offerJsonBase64 encoded VAST offer
     */
    @JavascriptInterface
    void commitVastOffer(String offerJsonBase64, String advertiserUrls);

    /**
     * Retrieves a VAST offer
     *
     * @param offerId id of the offer
     */
    @JavascriptInterface
    void retrieveVastOffer(String offerId);
    /**
     * Removes a VAST offer
     * @param offerId id of the offer
     */
    @JavascriptInterface
    void removeVastOffer(String offerId);

    /**
     * Starts download of an asset
     *
     * @param offerId    id of the associated offer to download from
     * @param assetUrl   url of the asset to download
     * @param discardIfExists true if a previously loaded asset of the offer should be discarded
     */
    @JavascriptInterface
    void cacheVastAssetForOffer(String offerId, String assetUrl, boolean discardIfExists);

    /**
     * notification from js that an MRAID offer should be preloaded
     */
    @JavascriptInterface
    void onMraidOfferToPreload(final String baseUrl, final String data, final long auctionId, final String campaignData);

    /**
     * method called to preload images in portrait mode.
     */
    @JavascriptInterface
    void preloadPortraitImage(String id, int width, int height, boolean onlyCache);

    /**
     * method called to preload images for ui uses.
     */
    @JavascriptInterface
    void preloadUIImage(String id, int width, int height, float pixelRatio, boolean onlyCache, int minWidth, int minHeight);
}
