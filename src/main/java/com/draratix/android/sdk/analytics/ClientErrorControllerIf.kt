package com.draratix.android.sdk.analytics

import app.webcache.ClientErrorType

/**
 * Reports errors the SDK meets on the device to the ad service.
 */
interface ClientErrorControllerIf {

    /** @param severity how bad the error is, higher is worse */
    suspend fun sendClientError(type: ClientErrorType, message: String, severity: Int)
}
