package com.tech.analytics.models

/**
 * A purchase made on a paywall page, sent to the backend for verification (serialised with Gson).
 * metaId names the page; the enums say which screen, page and inner page sold it.
 */
data class SubscriptionPurchaseRequest(
    val metaId: String,
    val screenEnum: Int,
    val pageEnum: Int,
    val innerPageEnum: Int,
    val purchaseRawJson: String,
    val purchaseToken: String,
    val sku: String,
    val developerPayload: String
)

/**
 * A purchase to restore for the account userId, sent to the backend for verification
 * (serialised with Gson).
 */
data class VerificationRequest(
    val userId: String,
    val pageEnum: Int,
    val innerPageEnum: Int,
    val screenEnum: Int,
    val rawJson: String,
    val token: String,
    val sku: String,
    val payload: String
)

/**
 * The backend's answer to a purchase verification (parsed with Gson):
 * {"isValid": true, "sku": "...", "expiresAt": 1600000000000}
 */
class VerificationResponse(
    val isValid: Boolean = false,
    val sku: String? = null,
    val expiresAt: Long? = null
)
