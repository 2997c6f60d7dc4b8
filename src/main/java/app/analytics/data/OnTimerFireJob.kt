/*
 * Keeps a ReasonedRequest and, on fire, passes it to DataManager.refresh with null as the second
 * argument.
 */
package app.analytics.data

class OnTimerFireJob(private val request: ReasonedRequest) {
    fun fire() {
        DataManager.instance.refresh(request, null)
    }
}
