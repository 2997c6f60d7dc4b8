/*
 * Application entry point. It records the process-wide instance and starts Adjust attribution. It
 * ties Adjust sessions and SubscriptionDataManager to whether the app is visible, posting
 * AppGotoForegroundEvent on EventBus each time the app comes forward. It then queues the Firebase
 * login task and loads the app config.
 */
package com.tech.analytics

import android.app.Application
import app.analytics.attribution.AdjustAttributionListener
import app.analytics.data.SubscriptionDataManager
import app.inapp.tasks.FirebaseLoginTask
import app.inapp.tasks.InAppTaskExecutor
import app.util.AppVisibilityDetector
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.tech.analytics.managers.ConfigManager
import org.greenrobot.eventbus.EventBus

/**
 * The application: keeps the process-wide instance, follows whether any screen is visible, and
 * starts the background parts (Adjust attribution, subscription timer on visibility changes,
 * backend login task, app config).
 */
class InstafracApplication : Application() {

    /** Posted when the app comes to the foreground; MainActivity then runs its session refresh. */
    class AppGotoForegroundEvent

    override fun onCreate() {
        super.onCreate()
        // Set first so that anything running later in onCreate can use instance; reading it before
        // onCreate throws, because it is lateinit.
        instance = this
        val adjustConfig = AdjustConfig(this, getString(R.string.adjust_app_token), getString(R.string.adjust_environment))
        adjustConfig.setOnAttributionChangedListener(AdjustAttributionListener)
        Adjust.onCreate(adjustConfig)
        AppVisibilityDetector.init(this, object : AppVisibilityDetector.AppVisibilityCallback {
            override fun onAppGotoForeground() {
                // Adjust's session pause and resume follow app-wide visibility here rather than
                // each screen.
                Adjust.onResume()
                SubscriptionDataManager.onAppGotoForeground()
                EventBus.getDefault().post(AppGotoForegroundEvent())
            }

            override fun onAppGotoBackground() {
                Adjust.onPause()
                SubscriptionDataManager.onAppGotoBackground()
            }
        })
        InAppTaskExecutor.executeTask(FirebaseLoginTask(this), false)
        ConfigManager.load()
    }

    companion object {
        lateinit var instance: InstafracApplication

        fun isAppInForeground(): Boolean = AppVisibilityDetector.isForeground
    }
}
