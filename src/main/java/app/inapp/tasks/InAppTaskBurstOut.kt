/*
 * Each call to burstOut writes one "in_app_task_end" entry to the app log.
 */
package app.inapp.tasks

import app.analytics.attribution.logging.AppLogger

/**
 * Runs on the main thread when an in-app task has ended (ended or cancelled): records the end in
 * the app log.
 */
object InAppTaskBurstOut {
    fun burstOut() {
        AppLogger.log("in_app_task_end")
    }
}
