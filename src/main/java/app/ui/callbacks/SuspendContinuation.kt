package app.ui.callbacks

import android.app.Activity

/**
 * What LoginWebLoadContinuation needs to load a page: the activity holding the web view myWebView
 * and the page's url.
 */
class SuspendContinuation(val activity: Activity, val url: String)
