/*
 * Forwards a JavaScript-reported error to the holder's outer object as a preload error.
 */
package app.cache.disk;

public final class OnJsErrorRunnable implements Runnable {
    public final PreloadedWebViewHolder owner;

    public OnJsErrorRunnable(PreloadedWebViewHolder owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.outer.onPreloadError("onError called from js for preloaded mraid");
    }
}
