/*
 * Parent of the app's screens; the open var lets a subclass override the flag with a fixed value
 * or a getter.
 */
package com.tech.analytics.activity

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's screens. A screen that must not be covered by an interstitial ad when its view
 * has loaded (the paywall, for example) overrides canShowInterstitialAdOnViewDidLoad with false.
 */
open class BaseActivity : AppCompatActivity() {
    open var canShowInterstitialAdOnViewDidLoad = true
}
