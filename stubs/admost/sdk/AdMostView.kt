// Stand-in for the AdMost AMR SDK banner view (admost.sdk, served only from AdMost's own
// repository). It does the real work minimally: getView() is the container the ad goes into, and
// load() answers the listener on the main thread, as the SDK does. No ad network is reachable here,
// so the ad is a plain, empty view placed in the container; a load without a zone id, after
// destroy() or for a finished activity answers onFail instead.
package admost.sdk

import admost.sdk.listener.AdMostViewListener
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout

class AdMostView(private val activity: Activity, private val zoneId: String, private val listener: AdMostViewListener) {

    val view: FrameLayout = FrameLayout(activity)
    private var destroyed = false

    fun load() {
        Handler(Looper.getMainLooper()).post {
            if (destroyed) return@post
            if (zoneId.isBlank() || activity.isFinishing) {
                listener.onFail(AD_ERROR_NO_FILL)
                return@post
            }
            val ad = View(activity)
            view.removeAllViews()
            view.addView(ad)
            listener.onReady(NETWORK, 0, ad)
        }
    }

    fun destroy() {
        destroyed = true
        view.removeAllViews()
    }

    companion object {
        const val AD_ERROR_NO_FILL = 400
        private const val NETWORK = "NONE"
    }
}
