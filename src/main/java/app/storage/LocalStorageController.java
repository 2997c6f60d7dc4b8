package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import app.core.JsEngine;
import kotlin.Lazy;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import kotlin.LazyKt;

/**
 * Controller which implements getItem and setItem and is bound to js via bridge
 */
public final class LocalStorageController {

    /**
     * Describes the lazily delegated preferences property; the property string must match the
     * accessor exactly.
     */
    public static final KProperty[] delegatedProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(LocalStorageController.class), "preferences",
            "getPreferences$DraraTix_Mobile_Android_SDK_release()Landroid/content/SharedPreferences;"))};
    public final Lazy preferencesDelegate;

    /**
     * @param appContext the application context for the shared preferences access
     * @param jsEngine jsEngine to attach this class to as jsBridge
     */
    public LocalStorageController(Context appContext, JsEngine jsEngine) {
        // The preferences file is not opened here but on the first getItem or setItem call.
        preferencesDelegate = LazyKt.lazy(new PreferencesProvider(appContext));
        
        jsEngine.addJavascriptInterface(this, "draraTixLocalStorage");
    }

    /**
     * Retrieve a value for a given key from local preferences storage synchronously
     * @param key preference key
     * @return preference value if found, otherwise null ("false" for the ad id opt-out key)
     */
    @JavascriptInterface
    public final String getItem(String key) {
        // A null key throws here. The hash check is only a fast filter, and equals confirms the
        // match because different strings can share a hash.
        switch (key.hashCode()) {
            case 677589145:
                if (key.equals("ad_id_opted_out")) {
                    // JavaScript reads an unset opt-out flag as "false" rather than null.
                    return getPreferences().getString(key, "false");
                }
                break;
        }
        return getPreferences().getString(key, null);
    }

    /**
     * Set a value for a given key in the local storage synchronously
     * @param key preference key
     * @param value preference value
     */
    @JavascriptInterface
    public final void setItem(String key, String value) {
        // apply() updates the in-memory value at once, so a following getItem sees it, but it
        // writes to disk asynchronously.
        getPreferences().edit().putString(key, value).apply();
    }

    public final SharedPreferences getPreferences() {
        return (SharedPreferences) preferencesDelegate.getValue();
    }
}
