package app.cache.disk;

import android.content.Context;

import app.webview.MraidWebViewListener;

import com.draratix.android.sdk.analytics.ClientErrorControllerIf;
import com.draratix.android.sdk.assert_.ThreadAssert;
import com.draratix.android.sdk.model.ParameterCollectorIf;
import com.draratix.android.sdk.utility.DraraTixLog;


import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Container class for that manages MRAID assets that have been prefetched
 */
public final class PreloadedWebViewPool implements MraidPreloadedWebView.RemovalListener {
    public final Context context;
    public final Set<MraidPreloadedWebView> webViews;
    public final ParameterCollectorIf queryParams;
    public final ClientErrorControllerIf clientErrorController;
    public final MraidWebViewListener powerSaveModeListener;
    public final ThreadAssert threadAssert;

    public PreloadedWebViewPool(Context applicationContext, Set mraidWebViews, ParameterCollectorIf queryParams, ClientErrorControllerIf clientErrorController, MraidWebViewListener powerSaveModeListener, ThreadAssert threadAssert, int defaultArgsMask) {
        this.context = applicationContext;
        // bit 2 of the mask replaces mraidWebViews with a new empty set
        // A LinkedHashSet keeps insertion order, so findByPlacementId returns the earliest added
        // match.
        this.webViews = (defaultArgsMask & 2) != 0 ? new LinkedHashSet() : mraidWebViews;
        this.queryParams = queryParams;
        this.clientErrorController = clientErrorController;
        this.powerSaveModeListener = powerSaveModeListener;
        this.threadAssert = threadAssert;
    }

    /**
     * Remove a [MraidPreloadedWebView] from the manager and stop its page ready timer
     *
     * @param mraidPreloadedWebView the expired MRAID ad
     */
    public void removePreloadedAd(MraidPreloadedWebView mraidPreloadedWebView) {
        // Must run on the main thread, because cancelling the timer asserts it.
        DraraTixLog.d(new StringBuilder("removing preloaded MRAID ad from set for ").append(mraidPreloadedWebView.getPlacementName()).toString());
        // Cancels the load timeout first so an expired ad cannot later report a load timeout.
        // Removing an ad that is not in the set leaves the set unchanged.
        mraidPreloadedWebView.getMraidPreloadHandler().finishPageReadyTimeoutForPreloadedMraid();
        webViews.remove(mraidPreloadedWebView);
    }

    /**
     * Find a preloaded MRAID ad with the given placement id
     *
     * @param placement the placement id
     * @return the preloaded MRAID ad, if any
     */
    public final MraidPreloadedWebView findByPlacementId(long placement) {
        // This is a linear scan that returns the first match in iteration order, or null when no
        // ad has this placement.
        for (MraidPreloadedWebView preloadedWebView : webViews) {
            if (placement == preloadedWebView.getPlacementId()) {
                return preloadedWebView;
            }
        }
        return null;
    }
}
