/*
 * Turns on cookie acceptance once per process; the synchronized check of isSetUp keeps concurrent
 * first calls from doing it twice.
 */
package com.draratix.android.sdk.web.cache

import android.webkit.CookieManager

object WebCacheInitializer {

    private var isSetUp = false

    /**
     * Once per process: makes the web views' cookie store keep cookies, which the ad pages the
     * SDK loads rely on.
     */
    @Synchronized
    fun ensureSetup() {
        if (isSetUp) {
            return
        }
        CookieManager.getInstance().setAcceptCookie(true)
        isSetUp = true
    }
}
