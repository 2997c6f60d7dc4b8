package com.draratix.android.sdk.placement

/**
 * Per-placement options chosen by the host app. None are defined yet.
 */
class PlacementOptions
