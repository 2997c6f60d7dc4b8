// Stand-in for Fabric Crashlytics (com.crashlytics.android, shut down, not served by any
// registry). It does the real work of a local crash reporter minimally: the user identifier, the
// log lines and the caught (non-fatal) exceptions are kept in memory and written to android.util.Log.
package com.crashlytics.android

import android.util.Log
import io.fabric.sdk.android.Kit

class Crashlytics : Kit() {

    companion object {
        private const val TAG = "Crashlytics"

        // Crashlytics keeps only the latest log lines of a session (64 kB); this keeps the
        // latest 200 lines.
        private const val MAX_LOG_LINES = 200

        private var identifier: String? = null

        val userIdentifier: String?
            get() = identifier

        val logLines: MutableList<String> = ArrayList()

        val loggedExceptions: MutableList<Throwable> = ArrayList()

        @JvmStatic
        fun setUserIdentifier(identifier: String?) {
            synchronized(this) { this.identifier = identifier }
        }

        @JvmStatic
        fun log(msg: String?) {
            synchronized(this) {
                logLines.add(msg.toString())
                if (logLines.size > MAX_LOG_LINES) logLines.removeAt(0)
            }
            Log.d(TAG, msg.toString())
        }

        @JvmStatic
        fun logException(throwable: Throwable?) {
            if (throwable == null) return
            synchronized(this) { loggedExceptions.add(throwable) }
            Log.w(TAG, "non-fatal, user " + identifier, throwable)
        }
    }
}
