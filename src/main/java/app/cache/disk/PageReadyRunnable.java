package app.cache.disk;

import com.draratix.android.sdk.utility.DraraTixLog;


/**
 * This runnable is called to indicate that the MRAID ad has successfully loaded
 * and is ready for playback.
 */
public final class PageReadyRunnable implements Runnable {
    public final PreloadedWebViewHolder owner;

    public PageReadyRunnable(PreloadedWebViewHolder owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        DraraTixLog.d(new StringBuilder("pageReady for Preloaded Mraid ").append(owner.outer.getPlacementName()).toString());
        // The page is marked ready before the load timeout is cancelled. This runnable must run on
        // the main thread, because cancelling the timeout asserts it.
        owner.outer.setPageReadyCalled(true);
        owner.outer.getMraidPreloadHandler().finishPageReadyTimeoutForPreloadedMraid();
    }
}
