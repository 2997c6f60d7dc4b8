package app.analytics.data

import android.os.Handler
import android.os.Looper

class OpenSubscriptionScreenCoroutine(private val listener: ResultCallback) {
    fun run() {
        DataManager.instance.requestStatus { userSettings, error ->
            SubscriptionDataManager.subscriptionStatusModel = userSettings
            // The status arrives on a network thread; the listeners' dialogs and toasts need the main one.
            Handler(Looper.getMainLooper()).post {
            if (userSettings != null && error == null) {
                listener.onResult(userSettings)
            } else {
                listener.onResult(null)
            }
            }
        }
    }
}
