// Stand-in for the Fabric SDK (io.fabric.sdk.android, shut down, not served by any registry).
// It does the real work minimally: the first Fabric.with call starts the process-wide instance
// with its kits; later calls return that instance, as the SDK does.
package io.fabric.sdk.android

import android.content.Context

class Fabric private constructor(val context: Context, val kits: List<Kit>) {

    companion object {
        @Volatile
        private var singleton: Fabric? = null

        @JvmStatic
        fun with(context: Context, vararg kits: Kit): Fabric {
            synchronized(Fabric::class.java) {
                singleton?.let { return it }
                val appContext = context.applicationContext ?: context
                // Kits only get the context here; the SDK also runs each kit's initialization.
                kits.forEach { it.context = appContext }
                return Fabric(appContext, kits.toList()).also { singleton = it }
            }
        }
    }
}
