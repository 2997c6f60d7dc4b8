/*
 * Continues an inventory update after billing setup. On success it queries inventory for up to 20
 * of the stored status's subscription ids. Every failure path ends through
 * SubscriptionDataManager.finishInventoryUpdate(null): failed setup, a missing or disposed helper,
 * a thrown exception, or a failed query.
 */
package app.analytics.data

import com.tech.analytics.purchase.IabHelper
import com.tech.analytics.purchase.IabResult
import com.tech.analytics.purchase.Inventory

class SetupFinishedListener : IabHelper.OnIabSetupFinishedListener {
    override fun onIabSetupFinished(result: IabResult) {
        if (!result.isSuccess()) {
            SubscriptionDataManager.finishInventoryUpdate(null)
            return
        }
        val mHelper = SubscriptionDataManager.helper
        if (mHelper != null && !mHelper.isDisposed()) {
            try {
                val mSkusToQuery = HashSet<String>()
                // Throws when no status is stored; the catch below turns that into a failed
                // update.
                mSkusToQuery.addAll(SubscriptionDataManager.subscriptionStatusModel!!.subscriptionIds())
                val subscriptionASINs = ArrayList<String>()
                // At most 20 subscription ids are queried
                if (mSkusToQuery.size > 20) {
                    val it = mSkusToQuery.iterator()
                    // With 25 ids the loop stops after 20, and HashSet iteration order decides
                    // which 20.
                    while (it.hasNext() && subscriptionASINs.size != 20) {
                        subscriptionASINs.add(it.next())
                    }
                } else {
                    subscriptionASINs.addAll(mSkusToQuery)
                }

                val currentHelper = SubscriptionDataManager.helper
                if (currentHelper != null && !currentHelper.isDisposed()) {
                    currentHelper.queryInventoryAsync(true, null, subscriptionASINs, InventoryFinishedListener())
                } else {
                    SubscriptionDataManager.finishInventoryUpdate(null)
                }
            } catch (e: Exception) {
                SubscriptionDataManager.finishInventoryUpdate(null)
            }

        } else {
            SubscriptionDataManager.finishInventoryUpdate(null)
        }
    }

    class InventoryFinishedListener : IabHelper.QueryInventoryFinishedListener {
        override fun onQueryInventoryFinished(result: IabResult, inventory: Inventory?) {
            // A null inventory counts as failure even when the result reports success.
            if (result.isFailure() || inventory == null) {
                SubscriptionDataManager.finishInventoryUpdate(null)
                return
            }
            // Stored first so later timer ticks see an inventory and skip further updates.
            SubscriptionDataManager.inventory = inventory
            SubscriptionDataManager.finishInventoryUpdate(inventory)
        }
    }
}
