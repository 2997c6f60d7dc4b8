/*
 * Builds a new DraraTixController from its arguments on each call. Nothing is cached, so every
 * call gives a separate session.
 */
package com.draratix.android.sdk.core

import android.content.Context
import com.draratix.android.sdk.consent.ConsentStatus

class DefaultDraraTixControllerFactory : DraraTixControllerFactory {

    override fun createController(
        context: Context,
        distributorId: String,
        userId: String,
        consentStatus: ConsentStatus
    ): DraraTixController = DraraTixController(context, distributorId, userId, consentStatus)
}
