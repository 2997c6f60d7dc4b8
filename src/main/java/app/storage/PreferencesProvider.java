/*
 * Supplies the SDK's private SharedPreferences file; LocalStorageController wraps it in a lazy
 * delegate, so getSharedPreferences runs only on first access.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class PreferencesProvider extends Lambda<SharedPreferences> implements Function0<SharedPreferences> {
    public final Context context;
    
    public PreferencesProvider(Context context) {
        // Arity 0 matches Function0, since invoke takes no arguments.
        super(0);
        this.context = context;
    }

    @Override
    public final SharedPreferences invoke() {
        return context.getSharedPreferences("draratix_prefs_internal", Context.MODE_PRIVATE);
    }
}
