// Stand-in for the Fabric SDK (io.fabric.sdk.android, shut down, not served by any registry).
// It does the real work minimally: a kit is a part of the SDK that Fabric.with starts with the
// application context.
package io.fabric.sdk.android

import android.content.Context

abstract class Kit {
    var context: Context? = null
        internal set
}
