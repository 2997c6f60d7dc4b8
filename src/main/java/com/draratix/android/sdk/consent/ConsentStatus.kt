/*
 * Consent states; their names are sent as they are to the ad service.
 */
package com.draratix.android.sdk.consent

/**
 * Whether the user has agreed to personalised ads.
 */
enum class ConsentStatus {
    CONSENT_STATUS_UNKNOWN,
    CONSENT_GIVEN,
    CONSENT_DECLINED
}
