// Stand-in for Firebase Analytics (com.google.firebase.analytics, not served here). It does the
// real work minimally: logged events are kept in memory, in order, and written to android.util.Log
// instead of being uploaded.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor(val context: Context) {

    class Event(val name: String, val params: Bundle?)

    val events: MutableList<Event> = ArrayList()

    /**
     * Any name is kept here; Firebase drops events whose names break its naming rules.
     */
    fun logEvent(name: String, params: Bundle?) {
        synchronized(events) { events.add(Event(name, params?.let { Bundle(it) })) }
        Log.d("FirebaseAnalytics", "event " + name + " " + params?.keySet()?.associateWith { params.get(it) })
    }

    companion object {
        @Volatile
        private var instance: FirebaseAnalytics? = null

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics {
            synchronized(FirebaseAnalytics::class.java) {
                return instance ?: FirebaseAnalytics(context.applicationContext ?: context).also { instance = it }
            }
        }
    }
}
