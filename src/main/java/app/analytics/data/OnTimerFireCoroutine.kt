/*
 * Runs on each timer tick: it fetches the user's status and stores it. Then, if no inventory is
 * held and no update is running, it marks an update as running and sets up a new billing helper,
 * whose setup result continues in SetupFinishedListener.
 */
package app.analytics.data

import com.tech.analytics.purchase.IabHelper
import app.util.Utilities
import app.util.XORCrypt
import com.tech.analytics.InstafracApplication

class OnTimerFireCoroutine {
    fun run() {
        DataManager.instance.requestStatus({ userSettings, _ ->
            SubscriptionDataManager.subscriptionStatusModel = userSettings
            if (SubscriptionDataManager.inventory != null || SubscriptionDataManager.state != SubscriptionDataManager.STATE_IDLE_0) {
                return@requestStatus
            }
            val context = InstafracApplication.instance
            // Set before setup starts, so later ticks return early above.
            SubscriptionDataManager.state = SubscriptionDataManager.STATE_UPDATING_1
            SubscriptionDataManager.helper = IabHelper(context, XORCrypt.decrypt(Utilities.getEncryptedPublicKeyIAP()))
            SubscriptionDataManager.helper!!.apply {
                checkNotDisposed()
                debugLog = false
            }
            SubscriptionDataManager.helper!!.startSetup(SetupFinishedListener())
        })
    }
}
