/*
 * Provides the base life cycle for in-app tasks: execute runs on the executor's background scope,
 * and a subclass reports by filling result and calling one of the two completion helpers. When
 * onExecutionCompletion is set, it is invoked on the Default dispatcher with the result and a
 * decision callback. That callback maps END and CANCEL to endTask and RETRY to a fresh executor
 * run. Without a listener, one helper resubmits the task and the other ends it.
 */
package app.inapp.tasks

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class InAppTask {
    val result = InAppTaskResult()
    /**
     * The listener must call the supplied decision callback; otherwise this code neither ends nor
     * retries the task.
     */
    var onExecutionCompletion: ((InAppTaskResult, ((InAppTaskEndingDecision) -> Unit)) -> Unit)? = null
    private var inAppTaskEndingHandler: ((InAppTaskEndingDecision)->Unit) = { decision ->
        when(decision){
            InAppTaskEndingDecision.CANCEL,
            InAppTaskEndingDecision.END                                         -> endTask()
            InAppTaskEndingDecision.RETRY                                       -> retry()
        }
    }
    /**
     * The base implementation has no work and ends at once; subclasses override it and finish
     * through a completion helper.
     */
    open fun execute(isRetry: Boolean){
        endTask()
    }

    fun callExecutionCompletionHandlerIfNotNilElseRetry(){
        // With no listener set, the task is resubmitted straight away with isRetry set to true.
        if (onExecutionCompletion == null)                                      InAppTaskExecutor.executeTask(this, isRetry = true)
        else                                                                    CoroutineScope(Dispatchers.Main).launch {
                                                                                    launch(Dispatchers.Default) {
                                                                                        onExecutionCompletion!!.invoke(result, inAppTaskEndingHandler)
                                                                                    }
                                                                                }
    }
    fun callExecutionCompletionHandlerIfNotNilElseEnd(){
        if (onExecutionCompletion == null)                                      endTask()
        else                                                                    CoroutineScope(Dispatchers.Main).launch {
                                                                                    launch(Dispatchers.Default) {
                                                                                        onExecutionCompletion!!.invoke(result, inAppTaskEndingHandler)
                                                                                    }
                                                                                }
    }
    fun endTask() {
                                                                                // Ending always launches InAppTaskBurstOut.burstOut
                                                                                // on the Main dispatcher.
                                                                                CoroutineScope(Dispatchers.Main).launch {InAppTaskBurstOut.burstOut()}
    }
    fun retry()                                                                 = InAppTaskExecutor.executeTask(this, isRetry = true)
}
