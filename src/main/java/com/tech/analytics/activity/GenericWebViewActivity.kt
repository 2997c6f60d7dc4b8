/*
 * Displays one web page inside the app, with a title and a back button that finishes the screen.
 */
package com.tech.analytics.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TextView
import com.tech.analytics.R

/**
 * Shows one web page (terms of use, privacy policy) under a title bar. Extras: "url", the page to
 * load, and "subtitle", the title shown above it.
 */
class GenericWebViewActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generic_web_view)

        findViewById<TextView>(R.id.text_view_web_view_title).text = intent.getStringExtra("subtitle")
        findViewById<ImageButton>(R.id.button_web_view_back).setOnClickListener { finish() }

        val webView = findViewById<WebView>(R.id.web_view_generic)
        // A plain WebViewClient keeps link navigation inside this web view instead of handing it
        // to another app.
        webView.webViewClient = WebViewClient()
        // With no url extra, the page stays empty.
        intent.getStringExtra("url")?.let { webView.loadUrl(it) }
    }
}
