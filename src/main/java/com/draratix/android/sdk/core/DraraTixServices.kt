package com.draratix.android.sdk.core

import com.draratix.android.sdk.cache.DiskCache
import com.draratix.android.sdk.consent.ConsentStore
import com.draratix.android.sdk.placement.PlacementStore

/**
 * The parts of one SDK session, held by its [DraraTixController].
 */
class DraraTixServices(
    val placementStore: PlacementStore,
    val consentStore: ConsentStore,
    val diskCache: DiskCache,
    val sdkInfo: SdkInfo
)
