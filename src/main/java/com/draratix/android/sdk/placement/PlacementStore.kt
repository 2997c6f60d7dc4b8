/*
 * A volatile field that replacePlacements swaps whole, so readers get the old set or the new one,
 * never a mix. Lookups return the first name match, or null.
 */
package com.draratix.android.sdk.placement

/**
 * The placements the ad service gave the current SDK session.
 */
class PlacementStore {

    @Volatile
    private var placements: Set<Placement> = emptySet()

    fun getPlacements(): Set<Placement> = placements

    fun findPlacement(name: String): Placement? = placements.firstOrNull { it.placementName == name }

    fun replacePlacements(newPlacements: Set<Placement>) {
        placements = newPlacements
    }
}
