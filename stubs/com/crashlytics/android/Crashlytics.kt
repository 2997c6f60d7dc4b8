// Stand-in for Fabric Crashlytics (com.crashlytics.android, shut down, not served by any
// registry). It does the real work of a local crash reporter minimally: the log lines and the
// caught (non-fatal) exceptions, with the user identifier, are written to android.util.Log.
package com.crashlytics.android

import android.util.Log
import io.fabric.sdk.android.Kit

class Crashlytics : Kit() {

    companion object {
        private const val TAG = "Crashlytics"

        private var identifier: String? = null

        @JvmStatic
        fun setUserIdentifier(identifier: String?) {
            synchronized(this) { this.identifier = identifier }
        }

        @JvmStatic
        fun log(msg: String?) {
            Log.d(TAG, msg.toString())
        }

        @JvmStatic
        fun logException(throwable: Throwable?) {
            if (throwable == null) return
            Log.w(TAG, "non-fatal, user " + identifier, throwable)
        }
    }
}
