/*
 * Written by applyConfiguration; volatile, so readers on any thread see the newest version.
 */
package com.draratix.android.sdk.core

/**
 * What the ad service said about the SDK: the version of the JS code shared by its web views,
 * or null if it named none.
 */
class SdkInfo {
    @Volatile
    var sharedJSVersion: Int? = null
}
