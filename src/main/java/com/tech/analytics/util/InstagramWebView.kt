/*
 * Sets up a web view with JavaScript and DOM storage turned on. Setting a plain WebViewClient
 * makes the view load the links it follows by itself instead of handing them to another app.
 */
package com.tech.analytics.util

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The web view the sign-in page runs in. Scripts and DOM storage are on, since the page signs in
 * with script and hands its result to the login screen's JavaScript interface, and links the page
 * follows stay inside this view.
 */
@SuppressLint("SetJavaScriptEnabled")
class InstagramWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : WebView(context, attrs) {

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        webViewClient = WebViewClient()
    }
}
