package app.analytics.data

class OpenSubscriptionScreenCoroutine(private val listener: ResultCallback) {
    fun run() {
        DataManager.instance.requestStatus { userSettings, error ->
            SubscriptionDataManager.subscriptionStatusModel = userSettings
            val _subscriptionStatusModel = SubscriptionDataManager.subscriptionStatusModel
            if (_subscriptionStatusModel != null && error == null) {
                listener.onResult(_subscriptionStatusModel)
            } else {
                listener.onResult(null)
            }
        }
    }
}
