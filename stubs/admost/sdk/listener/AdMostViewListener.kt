// Stand-in for the AdMost AMR SDK listener (admost.sdk.listener, served only from AdMost's own
// repository). An ad view load answers through it: onReady with the loaded view, or onFail with an
// error code; onClick reports a click on the ad.
package admost.sdk.listener

import android.view.View

interface AdMostViewListener {
    fun onReady(network: String, ecpm: Int, adView: View)
    fun onFail(errorCode: Int)
    fun onClick(network: String)
}
