package support.base

/**
 * Marker type for the SDK's listeners; it declares no members.
 */
interface BaseListener
