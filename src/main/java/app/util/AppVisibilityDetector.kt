/*
 * Counts started activities through application lifecycle callbacks and turns the count's moves
 * between zero and one into foreground and background calls. Each call to init registers another
 * lifecycle listener on the same shared counter, and the newest callback replaces the earlier one.
 */
package app.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper

/**
 * Tells one callback when the app goes to the foreground (first started activity) and to the
 * background (last started activity stopped). The calls are posted to the main looper, so they run
 * after the activity's own onStart/onStop has finished.
 */
object AppVisibilityDetector {
    interface AppVisibilityCallback {
        fun onAppGotoForeground()
        fun onAppGotoBackground()
    }

    /**
     * Changes only inside the posted blocks, so it lags the counter until the main looper runs
     * them.
     */
    var isForeground = false
        private set

    private var callback: AppVisibilityCallback? = null
    /**
     * Changed only from lifecycle callbacks and main-looper posts, both of which run on the main
     * thread.
     */
    private var startedActivities = 0
    private val handler = Handler(Looper.getMainLooper())

    fun init(app: Application, appVisibilityCallback: AppVisibilityCallback) {
        callback = appVisibilityCallback
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                startedActivities++
                if (startedActivities == 1 && !isForeground) {
                    handler.post {
                        // Checked again when the post runs: if the activity has stopped in the
                        // meantime, or an earlier post already set the foreground flag, nothing is
                        // reported.
                        if (startedActivities > 0 && !isForeground) {
                            isForeground = true
                            callback?.onAppGotoForeground()
                        }
                    }
                }
            }

            override fun onActivityStopped(activity: Activity) {
                // Clamped at zero, so a stop for an activity started before init leaves the count
                // at 0.
                if (startedActivities > 0) startedActivities--
                if (startedActivities == 0) {
                    handler.post {
                        // Moving between activities starts the next one before stopping the
                        // previous one, so the count goes 1, 2, 1 and never reaches zero.
                        // Likewise, a start that lands before this post runs cancels the
                        // background call.
                        if (startedActivities == 0 && isForeground) {
                            isForeground = false
                            callback?.onAppGotoBackground()
                        }
                    }
                }
            }

            // The remaining lifecycle events do not affect visibility.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
