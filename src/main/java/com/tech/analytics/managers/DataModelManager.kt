/*
 * Keeps a per-identifier list of weak listener references. subscribe and unsubscribe edit it under
 * the object lock, and modelUpdated snapshots it under the same lock before calling out.
 */
package com.tech.analytics.managers

import com.tech.analytics.models.InstagramDataModel
import com.tech.analytics.models.InstagramResourceIdentifier
import java.lang.ref.WeakReference

/**
 * Hands each refreshed model to the listeners subscribed to its identifier. Listeners are held
 * weakly, so one that is never unsubscribed is not kept alive.
 */
object DataModelManager {
    private val listeners = HashMap<InstagramResourceIdentifier, MutableList<WeakReference<UpdatedModelListener>>>()

    @Synchronized
    fun subscribe(identifiers: ArrayList<InstagramResourceIdentifier>, listener: UpdatedModelListener) {
        for (identifier in identifiers) {
            val list = listeners.getOrPut(identifier) { ArrayList() }
            // Drops cleared references and any earlier entry for the same listener, so subscribing
            // twice still delivers each update once.
            list.removeAll { it.get() == null || it.get() === listener }
            list.add(WeakReference(listener))
        }
    }

    @Synchronized
    fun unsubscribe(listener: UpdatedModelListener) {
        listeners.values.forEach { list -> list.removeAll { it.get() == null || it.get() === listener } }
    }

    fun modelUpdated(identifier: InstagramResourceIdentifier, param: String?, model: InstagramDataModel) {
        // Listeners are called outside the lock, so one may subscribe or unsubscribe from its
        // callback without deadlock or changing the list being walked.
        val targets = synchronized(this) { listeners[identifier]?.mapNotNull { it.get() } } ?: return
        targets.forEach { it.modelUpdated(identifier, param, model) }
    }
}
