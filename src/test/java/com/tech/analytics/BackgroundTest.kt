/*
 * Checks two background paths on the running application: the login task that signs the
 * installation in with the backend and retries after a failure, and the Adjust attribution
 * listener that stores the adid in the app_store preferences. Both tests first wait until
 * SessionPrefs holds a user id, which the application's own start provides. They then change the
 * server or session state and poll the outcome with app.waitFor.
 */
package com.tech.analytics

import android.Manifest
import android.os.Process
import app.analytics.data.SessionPrefs
import app.analytics.data.SessionResponse
import app.inapp.tasks.FirebaseLoginTask
import app.inapp.tasks.InAppTaskEndingDecision
import app.inapp.tasks.InAppTaskExecutor
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustInstance
import com.adjust.sdk.AttributionResponseData
import com.adjust.sdk.IActivityHandler
import com.tech.analytics.session.AppSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

/** Background tasks: the backend session guard and attribution. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @get:Rule
    val app = TestApp()

    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Signed in means the stored session response carries a user id.
     */
    private fun signedIn() = SessionPrefs.sessionResponse?.userId != null

    @Test
    fun theSessionGuardSignsInAtStartAndRetriesAFailedSignIn() {
        // InstafracApplication.onCreate ran FirebaseLoginTask (maybe before the server was up).
        assertTrue(app.waitFor(::signedIn))
        // With the server down the task's first sign-in fails; its retry, 4 s later, signs in.
        AppSession.endSession()
        app.server.stop()
        var success = false
        val task = FirebaseLoginTask(context)
        // The completion hook records whether the result the executor hands over succeeded, then
        // ends the task with END.
        task.onExecutionCompletion = { result, decide -> success = result.success; decide(InAppTaskEndingDecision.END) }
        InAppTaskExecutor.executeTask(task, false)
        // One second of downtime falls inside the 4 s retry delay, so the retry finds the server
        // started again.
        Thread.sleep(1000)
        app.server.start(app.port)
        assertTrue(app.waitFor { success } && signedIn())
        // The failed first sign-in has not killed the process.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun attributionFromAdjustStoresTheAdidUnlessTheSessionHasExpired() {
        // Reads the adid the app stored, or null if none was stored.
        val saved = { context.getSharedPreferences("app_store", 0).getString("adid", null) }
        assertTrue(app.waitFor(::signedIn))
        // Android grants the manifest's INTERNET permission at install, Robolectric doesn't, so Adjust
        // turned down the Application's config: grant it and start the Application as Android would.
        shadowOf(context).grantPermissions(Manifest.permission.INTERNET)
        context.onCreate()
        // The Application registered the listener with Adjust; Adjust's handler takes the answers
        // that Adjust's server would send.
        val handler = AdjustInstance::class.java.getDeclaredField("activityHandler")
            .apply { isAccessible = true }.get(Adjust.getDefaultInstance()) as IActivityHandler
        fun attribute(adid: String) = handler.launchAttributionResponseTasks(
            AttributionResponseData().apply { attribution = AdjustAttribution().apply { this.adid = adid } })
        // The first attribution arrives while the session is valid, so its adid is stored.
        attribute("a1")
        assertTrue(app.waitFor { saved() == "a1" })
        // A session response built for the same user with 1 is one the listener treats as expired,
        // so the next attribution clears the session and leaves a1 stored.
        SessionPrefs.sessionResponse = SessionResponse(AppSession.userId(), 1, null, null)
        attribute("a2")
        assertTrue(app.waitFor { SessionPrefs.sessionResponse == null })
        assertEquals("a1", saved())
    }
}
