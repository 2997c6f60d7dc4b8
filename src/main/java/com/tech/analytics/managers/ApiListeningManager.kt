/*
 * On each timer tick, while isEnabled is true, asks the backend for queued actions and copies
 * every object entry into ActionQueueManager with its script. It then posts one sticky
 * notification for the whole batch, which a subscriber registering later still receives.
 */
package com.tech.analytics.managers

import app.jsengine.JsEngine
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import java.util.Timer
import java.util.TimerTask

/**
 * Polls the backend for actions it queued for the user (GET <base>/actions, a JSON array of
 * {"script": ...}); MainActivity runs ListenTask on timer every 3 s. New actions go into
 * ActionQueueManager and a sticky ActionRequiredNotification is posted.
 */
object ApiListeningManager {
    /**
     * Null counts as disabled: the task does nothing until this is set to true.
     */
    var isEnabled: Boolean? = null
    var timer: Timer? = null

    class ListenTask : TimerTask() {
        override fun run() {
            if (isEnabled != true) return
            JsEngine.instance.request("GET", "/actions", null) { result, _ ->
                val actions = try {
                    // A missing or non-array answer is dropped, so nothing is queued and nothing
                    // is posted.
                    result?.let { JSONArray(it) }
                } catch (e: Exception) {
                    null
                }
                if (actions != null && actions.length() > 0) {
                    for (i in 0 until actions.length()) {
                        // Entries that are not objects are skipped; a missing script key queues an
                        // action with a null script.
                        val action = actions.optJSONObject(i) ?: continue
                        ActionQueueManager.addAction(ActionQueueManager.QueuedAction(action.optString("script", null)))
                    }
                    EventBus.getDefault().postSticky(ActionRequiredNotification())
                }
            }
        }
    }
}
