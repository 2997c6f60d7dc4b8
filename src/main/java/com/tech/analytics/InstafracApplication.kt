package com.tech.analytics

import android.app.Application
import app.analytics.data.SubscriptionDataManager
import app.inapp.tasks.FirebaseLoginTask
import app.inapp.tasks.InAppTaskExecutor
import app.util.AppVisibilityDetector
import com.tech.analytics.managers.ConfigManager
import org.greenrobot.eventbus.EventBus

/**
 * The application: keeps the process-wide instance, follows whether any screen is visible, and
 * starts the background parts (subscription timer on visibility changes, backend login task,
 * app config).
 */
class InstafracApplication : Application() {

    /** Posted when the app comes to the foreground; MainActivity then runs its session refresh. */
    class AppGotoForegroundEvent

    override fun onCreate() {
        super.onCreate()
        instance = this
        AppVisibilityDetector.init(this, object : AppVisibilityDetector.AppVisibilityCallback {
            override fun onAppGotoForeground() {
                SubscriptionDataManager.onAppGotoForeground()
                EventBus.getDefault().post(AppGotoForegroundEvent())
            }

            override fun onAppGotoBackground() {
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
