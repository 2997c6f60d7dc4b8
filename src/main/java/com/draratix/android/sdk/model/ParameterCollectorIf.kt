package com.draratix.android.sdk.model

/**
 * Collects the query parameters sent with the SDK's ad requests. No member is called yet; the
 * preload pool only keeps one.
 */
interface ParameterCollectorIf
