/*
 * Extends BaseListener with WebView attach, readiness and activity-check callbacks.
 */
package app.webview;

import android.webkit.WebView;

import support.base.BaseListener;

public interface MraidWebViewListener extends BaseListener {

    void onAttach(WebView mraidWebView);

    void onReady();
    
    boolean isActive();
}
