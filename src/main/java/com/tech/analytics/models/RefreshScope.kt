/*
 * RefreshManager maps each scope to the resource identifiers it reloads.
 */
package com.tech.analytics.models

/**
 * Which tab's data a refresh reloads.
 */
enum class RefreshScope {
    selfProfile,
    selfReels,
    reelsTray,
    superFollow
}
