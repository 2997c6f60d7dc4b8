package app.analytics.data

class OnTimerFireJob(private val manager: ReasonedRequest) {
    fun fire() {
        // Every fire refreshes the same request, always with null as the second argument.
        DataManager.instance.refresh(manager, null)
    }
}
