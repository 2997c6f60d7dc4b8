package app.cache.disk;

import android.os.Handler;
import android.os.Message;

import com.draratix.android.sdk.assert_.ThreadAssert;
import com.draratix.android.sdk.utility.DraraTixLog;

import java.lang.ref.WeakReference;

/**
 * MraidPreloadHandler currently has two responsibilities:
 * 1. To time out the loading of an MRAID ad
 * 2. To time out a preloaded MRAID ad that has been held too long
 */
public final class MraidPreloadHandler extends Handler {
    /**
     * Held weakly so pending messages do not keep the listener alive. It stays null until
     * setMraidHandlerListener is called, which must happen before any timer fires.
     */
    public WeakReference<MraidPreloadHandler.MraidHandlerListener> refMraidHandlerListenerWeakReference;
    public final ThreadAssert threadAssert;
    /**
     * The two codes must differ because removeMessages filters by code. Cancelling one timer
     * therefore leaves the other queued.
     */
    public final int MRAID_LOAD_TIMEOUT_MSG = 1;
    public final int MRAID_HOLD_TIMEOUT_MSG = 2;
    /**
     * Hold time in milliseconds, set only by startHoldTimerForPreloadedMraid.
     */
    public long preloadMraidHoldTime;
    public long startTime;

    /**
     * The no-arg Handler constructor binds to the constructing thread's Looper, and the
     * main-thread asserts expect that thread to be the main thread.
     */
    public MraidPreloadHandler(ThreadAssert threadAssert) {
        this.threadAssert = threadAssert;
    }

    /**
     * Dispatches the load and hold timeout messages to the listener
     *
     * @param msg a message created by Handler
     */
    @Override
    public void handleMessage(Message msg) {
        threadAssert.runningOnMainThread();
        DraraTixLog.d("handleMessage " + msg.what);
        int what = msg.what;
        if (what == MRAID_LOAD_TIMEOUT_MSG) {
            DraraTixLog.d("MRAID load timeout");
            // If the listener has been collected, the timeout is dropped silently. Codes other
            // than the two timers are ignored.
            MraidHandlerListener listener = refMraidHandlerListenerWeakReference.get();
            if (listener != null) {
                listener.onLoadTimeout();
            }
        } else if (what == MRAID_HOLD_TIMEOUT_MSG) {
            DraraTixLog.d("MRAID hold timeout");
            MraidHandlerListener listener = refMraidHandlerListenerWeakReference.get();
            if (listener != null) {
                listener.onHoldTimeout();
            }
        }
    }

    /**
     * Starts the countdown for when an MRAID ad times out while loading.
     *
     * @param timeoutPeriod the delay passed on to the handler
     */
    public final void startPageReadyTimerForPreloadedMraid(int timeoutPeriod) {
        threadAssert.runningOnMainThread();
        DraraTixLog.d("startPageReadyTimerForPreloadedMraid: " + timeoutPeriod);
        // Cancelling first keeps at most one load timeout queued, so calling this again restarts
        // the countdown rather than adding a second one.
        finishPageReadyTimeoutForPreloadedMraid();
        // Handler delays are in milliseconds.
        sendEmptyMessageDelayed(MRAID_LOAD_TIMEOUT_MSG, timeoutPeriod);
    }

    /**
     * Cancels a pending load timeout.
     */
    public final void finishPageReadyTimeoutForPreloadedMraid() {
        threadAssert.runningOnMainThread();
        DraraTixLog.d("finishPageReadyTimeoutForPreloadedMraid");
        removeMessages(MRAID_LOAD_TIMEOUT_MSG);
    }

    /**
     * Restarts the countdown for when a preloaded MRAID ad should be considered outdated.
     *
     * @param timeoutPeriod the hold period
     */
    public final void startHoldTimerForPreloadedMraid(int timeoutPeriod) {
        threadAssert.runningOnMainThread();
        DraraTixLog.d("startHoldTimerForPreloadedMraid: " + timeoutPeriod);
        // cancel a hold timer that is still pending
        threadAssert.runningOnMainThread();
        DraraTixLog.d("finishHoldTimeoutForPreloadedMraid");
        removeMessages(MRAID_HOLD_TIMEOUT_MSG);
        long period = timeoutPeriod;
        // Only one hold message is ever pending, because the earlier one was removed just above.
        sendEmptyMessageDelayed(MRAID_HOLD_TIMEOUT_MSG, period * 1000);
        // Stored as timeoutPeriod × 1000 and compared with wall-clock milliseconds. The product is
        // computed in long, so it cannot overflow int.
        preloadMraidHoldTime = period * 1000;
        // Wall-clock time, so changing the device clock shifts the reported remaining time.
        startTime = System.currentTimeMillis();
    }

    /**
     * Calculates the remaining time on the hold timer from preloadMraidHoldTime and startTime.
     *
     * @return the remaining time on the hold timer in seconds
     */
    public final long getTimeToPreloadedMraidAdExpirationInSeconds() {
        // For example, a hold time of 30000 with 12500 elapsed gives 17500 / 1000 = 17. Division
        // truncates toward zero, so 31500 elapsed gives -1. Before the timer starts, startTime is
        // 0 and the result is far negative.
        long elapsed = System.currentTimeMillis() - startTime;
        return (preloadMraidHoldTime - elapsed) / 1000;
    }

    /**
     * Sets the listener notified on load and hold timeouts; it is held weakly.
     *
     * @param mraidHandlerListener the listener
     */
    public final void setMraidHandlerListener(MraidHandlerListener mraidHandlerListener) {
        refMraidHandlerListenerWeakReference = new WeakReference<>(mraidHandlerListener);
    }

    /**
     * Interface to report back when a load timer or hold timer is completed
     */
    public interface MraidHandlerListener {
        void onHoldTimeout();

        void onLoadTimeout();
    }
}
