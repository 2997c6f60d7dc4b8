/*
 * Declares a single no-argument callback with no result.
 */
package app.storage;

public interface JsCallback {
    void onCallback();
}
