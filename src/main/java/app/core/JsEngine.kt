package app.core

/**
 * The SDK's JS engine: the JS code it runs can call the bridges added to it.
 */
interface JsEngine {

    /** Makes [bridge]'s `@JavascriptInterface` methods callable from JS as `window.[name]`. */
    fun addJavascriptInterface(bridge: Any, name: String)
}
