/*
 * Callable result handler. It parses the result string with IdentifiersParser, passes that to the
 * callback stored under parent.callbackKey in DataManager.identifierCallbacks, and then removes
 * the entry.
 */
package app.analytics.data

import app.analytics.attribution.model.IdentifiersParser

class IdentifiersResultHandler(
        private val parent: IdentifiersHolder,
        private val identifiers: List<String> ) : (String) -> Unit {
    override fun invoke(resultStr: String) {
        // Because of the safe call, parsing happens only when a callback is registered for the
        // key.
        app.analytics.data.DataManager.instance.identifierCallbacks[parent.callbackKey]?.invoke(IdentifiersParser.instance.parse(resultStr))
        // the callback is used only once
        app.analytics.data.DataManager.instance.identifierCallbacks[parent.callbackKey] = null
        app.analytics.data.DataManager.instance.identifierCallbacks.remove(parent.callbackKey)
    }
}
