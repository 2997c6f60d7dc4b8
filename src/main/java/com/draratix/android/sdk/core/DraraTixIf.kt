/*
 * Declares the SDK's entry points: initialization with or without a consent status, its state,
 * placement lookup and consent updates. The ids and the placement name are nullable in the
 * signatures, so an implementation gets host values unchecked and has to handle null itself.
 */
package com.draratix.android.sdk.core

import android.content.Context
import com.draratix.android.sdk.consent.ConsentStatus
import com.draratix.android.sdk.placement.Placement

/**
 * The SDK's public API.
 */
interface DraraTixIf {

    /**
     * Connects the SDK to the ad service for [distributorId] and [userId] (both required) and
     * tells [listener] how it went.
     */
    fun initialize(
        context: Context,
        distributorId: String?,
        userId: String?,
        consentStatus: ConsentStatus,
        listener: DraraTixInitializationListener?
    )

    /** [initialize] with an unknown consent status. */
    fun initialize(
        context: Context,
        distributorId: String?,
        userId: String?,
        listener: DraraTixInitializationListener?
    )

    fun getInitializationState(): DraraTixState

    /** The placement named [placementName]; an INVALID one if there is no such placement. */
    fun getPlacement(placementName: String?): Placement

    fun getPlacements(): Set<Placement>

    fun setConsentStatus(consentStatus: ConsentStatus)

    /**
     * Reports how an initialize call ended.
     */
    interface DraraTixInitializationListener {
        fun initializationComplete()

        fun initializationFailed()
    }
}
