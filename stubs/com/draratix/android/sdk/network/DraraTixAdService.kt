// Stand-in for the DraraTix ad service (the server the DraraTix controller connects to), which is
// not rebuilt here. It answers from what the caller configured in this process: no placements and
// no shared JS version unless set, and an IOException while it is set unreachable.
package com.draratix.android.sdk.network

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

object DraraTixAdService {

    /** Placement name to placement type name, as the caller configured them. */
    @Volatile
    var placements: Map<String, String> = emptyMap()

    @Volatile
    var sharedJSVersion: Int? = null

    @Volatile
    var reachable = true

    private val clientErrors = mutableListOf<String>()

    /** The client errors received, one line each: distributor, type, severity, message. */
    val receivedClientErrors: List<String>
        get() = synchronized(clientErrors) { clientErrors.toList() }

    /**
     * The configuration for [distributorId]'s SDK session: its placements and the shared JS
     * version, as a JSON document.
     */
    @Throws(IOException::class)
    fun initialize(distributorId: String, userId: String, consentStatus: String): String {
        checkReachable()
        val placementList = JSONArray()
        for ((name, type) in placements) {
            placementList.put(JSONObject().put("name", name).put("type", type))
        }
        val answer = JSONObject().put("placements", placementList)
        sharedJSVersion?.let { answer.put("sharedJSVersion", it) }
        return answer.toString()
    }

    @Throws(IOException::class)
    fun reportClientError(distributorId: String, type: String, message: String, severity: Int) {
        checkReachable()
        synchronized(clientErrors) {
            clientErrors.add("$distributorId $type $severity $message")
        }
    }

    private fun checkReachable() {
        if (!reachable) {
            throw IOException("The DraraTix ad service cannot be reached")
        }
    }
}
