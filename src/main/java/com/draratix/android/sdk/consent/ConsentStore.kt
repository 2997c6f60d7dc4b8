package com.draratix.android.sdk.consent

/**
 * Holds the consent status of the current SDK session; the controller sends it to the ad service
 * when it connects.
 */
class ConsentStore(@Volatile var status: ConsentStatus)
