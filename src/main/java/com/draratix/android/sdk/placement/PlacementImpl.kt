/*
 * A data class; equality also compares options, which uses identity.
 */
package com.draratix.android.sdk.placement

data class PlacementImpl(
    val options: PlacementOptions,
    override val placementType: PlacementType,
    override val placementName: String?
) : Placement
