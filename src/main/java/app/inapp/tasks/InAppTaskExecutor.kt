/*
 * Runs each submitted task's execute on one shared scope using the Default dispatcher, so separate
 * tasks can run concurrently; retry and the listener-less failure path resubmit here with isRetry
 * true.
 */
package app.inapp.tasks

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class InAppTaskExecutor {
    companion object {
        private val executorQueue = CoroutineScope(context = Dispatchers.Default)
        fun executeTask(task: InAppTask, isRetry: Boolean) {
                                                                                executorQueue.launch {
                                                                                    task.execute(isRetry)
                                                                                }
        }
    }
}
