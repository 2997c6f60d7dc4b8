/*
 * Configuration type names map here by exact name; any other name becomes INVALID.
 */
package com.draratix.android.sdk.placement

enum class PlacementType {
    INTERSTITIAL,
    REWARDED,
    BANNER,

    /** A placement the ad service does not know. */
    INVALID
}
