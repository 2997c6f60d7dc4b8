package app.core.common

/**
 * Marker type for the SDK's parts; it declares no members.
 */
interface Component
