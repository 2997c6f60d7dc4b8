/*
 * Read-only view of a placement; its name may be null.
 */
package com.draratix.android.sdk.placement

/**
 * A place in the host app where an ad is shown, as configured with the ad service.
 */
interface Placement {
    val placementName: String?
    val placementType: PlacementType
}
