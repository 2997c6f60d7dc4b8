/*
 * Runs a login step as an in-app task. While the weakly held context is alive, it checks the
 * shared session and either succeeds at once when a user id exists or authenticates. Failed
 * authentication is retried up to three attempts in all, then the app process is killed. Success
 * and a lost context both report through the base class completion helpers.
 */
package app.inapp.tasks

import android.content.Context
import android.os.Process
import app.analytics.attribution.logging.AppLogger
import com.tech.analytics.session.AppSession
import java.lang.ref.WeakReference

class FirebaseLoginTask(
    context: Context
) : InAppTask() {
    /**
     * Held weakly so the task does not keep the context alive; once it is cleared, execute reports
     * failure instead.
     */
    private val mContext = WeakReference(context)
    private val TAG = FirebaseLoginTask::class.simpleName
    var attemptCounter = 1

    override fun execute(isRetry: Boolean) {
        attemptCounter = 1
        mContext.get()?.let { context ->
            AppSession.instance.run {
                checkSession()
                if (hasUserId()) onSuccess() else login()
            }
        } ?: run {
            result.success = false
            callExecutionCompletionHandlerIfNotNilElseRetry()
        }
    }

    private fun login(){
        AppSession.instance.authenticate {wasLogin ->
            if (wasLogin){
                onSuccess()
            } else {
                // The counter starts at 1, so the first two failures sleep 4000 ms and then 6000
                // ms, and the third failure kills the process.
                if (attemptCounter>=3){
                    killProcessAndCancelBGWork()
                } else {
                    attemptCounter += 1
                    // Waits longer with each attempt before trying again
                    Thread.sleep( (attemptCounter * 2.0).toLong() * 1000 )
                    login()
                }
            }
        }
    }

    private fun killProcessAndCancelBGWork(){
        AppLogger.log("bg_one")
        try {
            Process.killProcess(Process.myPid())
        } catch (e: Exception){}
    }

    private fun onSuccess(){
        result.success = true
        callExecutionCompletionHandlerIfNotNilElseEnd()
    }
}
