/*
 * Receives Adjust attribution changes and, after loading the shared AppSession, either ends the
 * session when it has expired or stores the attribution's adid through AdidStore.
 */
package app.analytics.attribution

import app.analytics.data.AdidStore
import com.tech.analytics.session.AppSession
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.OnAttributionChangedListener

object AdjustAttributionListener : OnAttributionChangedListener {
    override fun onAttributionChanged(attribution: AdjustAttribution) {
        val appSession = AppSession.instance
        appSession.load()
        if (appSession.isExpired) {
            appSession.load()
            appSession.endSession()
        } else {
            AdidStore.saveAdid(attribution.adid)
        }
    }
}
