/*
 * Keeps actions in a thread-safe FIFO queue together with one handled flag, so the polling thread
 * can add actions while the UI thread takes them in arrival order.
 */
package com.tech.analytics.managers

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Actions the backend queued for the user (for example "log in again"), filled by
 * ApiListeningManager and taken by MainActivity. Once one action has opened a screen, the queue
 * is marked handled.
 */
object ActionQueueManager {
    /** One queued action; script is the action's JSON config (read by ActionConfigParser). */
    class QueuedAction(val script: String?)

    private val queue = ConcurrentLinkedQueue<QueuedAction>()

    /**
     * Volatile, so a flag set on one thread is seen at once by the other.
     */
    @Volatile
    private var actionHandled = false

    fun isActionHandled(): Boolean = actionHandled

    fun setActionHandled(handled: Boolean) {
        actionHandled = handled
    }

    fun addAction(action: QueuedAction) {
        queue.add(action)
    }

    /** Takes the oldest queued action, or null when the queue is empty. */
    fun pollAction(): QueuedAction? = queue.poll()
}
