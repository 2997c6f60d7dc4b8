package com.draratix.android.sdk.api.data

/**
 * A cached ad offer: its id and the offer document as the ad service sent it.
 */
data class AdCacheEntity(val offerId: String, val offerJson: String)
