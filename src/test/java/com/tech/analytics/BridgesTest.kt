package com.tech.analytics

import app.networking.session.InstagramURLSession
import app.networking.session.InstagramURLSessionOptions
import app.networking.session.InstagramURLSessionResponse
import app.networking.session.SessionError
import app.query.bridge.Bridge
import app.query.bridge.QueryExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 3, job 8: the HTTP and SQL bridges as public calls. */
@RunWith(RobolectricTestRunner::class)
class BridgesTest {
    @get:Rule
    val app = TestApp()

    @Test
    fun httpBridgeAnswersAndRejectsABadUrl() {
        var ok: InstagramURLSessionResponse? = null
        var bad: InstagramURLSessionResponse? = null
        val options = InstagramURLSessionOptions(null, "UTF-8")
        app.serverLogin()
        InstagramURLSession().executeRequest("http://127.0.0.1:${app.port}/model/lostFollowers", "GET", null, null, options) { ok = it }
        InstagramURLSession().executeRequest("no url", "GET", null, null, options) { bad = it }
        assertTrue(app.waitFor { ok != null })
        assertEquals(200, ok!!.statusCode)
        assertTrue(ok!!.data!!.contains("dan.m"))
        assertEquals(SessionError.badURL, bad!!.errorCode)
    }

    @Test
    fun sqlBridgeBindsTypedParametersAndRejectsABadOne() {
        val results = ArrayList<Any?>()
        fun run(sql: String, params: String) = QueryExecutor.runQuery(Bridge.DATABASE_BRIDGE, sql, params) { rows, code, _, _ -> results.add(rows ?: code) }
        run("CREATE TABLE t (n INTEGER, s TEXT)", "")
        run("INSERT INTO t VALUES (?, ?)", """[{"type":"INTEGER","value":5},{"type":"TEXT","value":"x"}]""")
        run("INSERT INTO t VALUES (?, ?)", """[{"type":"INTEGER","value":"five"},{"type":"TEXT","value":"y"}]""")
        run("SELECT n, s FROM t", "")
        assertEquals(99999, results[2])
        assertEquals(listOf(listOf(5L, "x")), results[3])
    }
}
