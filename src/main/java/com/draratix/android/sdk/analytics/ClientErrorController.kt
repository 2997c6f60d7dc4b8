/*
 * Reports one client error to the ad service for a fixed distributor on the IO dispatcher, so the
 * caller suspends instead of blocking on the network. An IOException is logged and dropped, while
 * any other exception reaches the caller.
 */
package com.draratix.android.sdk.analytics

import app.webcache.ClientErrorType
import com.draratix.android.sdk.network.DraraTixAdService
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends client errors to the ad service on behalf of [distributorId]. An error that cannot be
 * sent is only logged.
 */
class ClientErrorController(private val distributorId: String) : ClientErrorControllerIf {

    override suspend fun sendClientError(type: ClientErrorType, message: String, severity: Int) {
        withContext(Dispatchers.IO) {
            try {
                DraraTixAdService.reportClientError(distributorId, type.name, message, severity)
            } catch (e: IOException) {
                DraraTixLog.e("Unable to send client error ${type.name}: $message", e)
            }
        }
    }
}
