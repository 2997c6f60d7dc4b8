/*
 * Calls the HTTP bridge and the SQL bridge directly and checks their answers. HTTP requests answer
 * through callbacks that are polled with app.waitFor, first against the test backend and then
 * against a local HttpServer that serves a gzip body. SQL statements run in order through
 * QueryExecutor, and each callback appends either the rows or, when the rows are null, the code,
 * so each result's index matches its statement.
 */
package com.tech.analytics

import app.networking.session.InstagramURLSession
import app.networking.session.InstagramURLSessionOptions
import app.networking.session.InstagramURLSessionResponse
import app.networking.session.SessionError
import app.query.bridge.Bridge
import app.query.bridge.QueryExecutor
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.GZIPOutputStream

/** The HTTP and SQL bridges as public calls. */
@RunWith(RobolectricTestRunner::class)
class BridgesTest {
    @get:Rule
    val app = TestApp()

    @Test
    fun httpBridgeAnswersAndRejectsABadUrl() {
        var ok: InstagramURLSessionResponse? = null
        var bad: InstagramURLSessionResponse? = null
        val options = InstagramURLSessionOptions(null, "UTF-8")
        // The model request below needs the backend signed in to answer with account data.
        app.serverLogin()
        InstagramURLSession().executeRequest("http://127.0.0.1:${app.port}/model/lostFollowers", "GET", null, null, options) { ok = it }
        InstagramURLSession().executeRequest("no url", "GET", null, null, options) { bad = it }
        assertTrue(app.waitFor { ok != null })
        assertEquals(200, ok!!.statusCode)
        assertTrue(ok!!.data!!.contains("dan.m"))
        // bad is read only after ok has arrived, so its answer must have come by then too.
        assertEquals(SessionError.badURL, bad!!.errorCode)

        // A gzip answer arrives unzipped, without the zipped encoding and length.
        val gzip = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        gzip.createContext("/") { exchange ->
            val zipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write("unzipped answer!!".toByteArray()) } }.toByteArray()
            exchange.responseHeaders.set("Content-Encoding", "gzip")
            // The declared length is the zipped size, which would not match the unzipped text, so
            // the test expects that header removed along with the encoding.
            exchange.sendResponseHeaders(200, zipped.size.toLong())
            exchange.responseBody.use { it.write(zipped) }
        }
        gzip.start()
        var unzipped: InstagramURLSessionResponse? = null
        // The request itself asks for gzip, and its answer is checked to come back unzipped.
        InstagramURLSession().executeRequest("http://127.0.0.1:${gzip.address.port}/", "GET", mapOf("Accept-Encoding" to "gzip"), null, options) { unzipped = it }
        assertTrue(app.waitFor { unzipped != null })
        // Stopping with delay 0 closes the server at once, now that the answer is in.
        gzip.stop(0)
        assertEquals("unzipped answer!!", unzipped!!.data)
        assertNull(unzipped!!.headers!!["Content-Encoding"])
        assertNull(unzipped!!.headers!!["Content-Length"])
    }

    @Test
    fun sqlBridgeBindsTypedParametersAndRejectsABadOne() {
        val results = ArrayList<Any?>()
        fun run(sql: String, params: String) = QueryExecutor.runQuery(Bridge.DATABASE_BRIDGE, sql, params) { rows, code, _, _ -> results.add(rows ?: code) }
        run("CREATE TABLE t (n INTEGER, s TEXT, r REAL)", "")
        // Parameters are a JSON array of type and value pairs, bound in order to the placeholders;
        // the REAL keeps its fraction, as the SELECT below shows.
        run("INSERT INTO t VALUES (?, ?, ?)", """[{"type":"INTEGER","value":5},{"type":"TEXT","value":"x"},{"type":"REAL","value":1712345678.25}]""")
        // The INTEGER parameter holds text, so this insert is rejected and its code, which the
        // test expects to be 99999, becomes results[2]; no row is added, so the SELECT returns
        // only the first row.
        run("INSERT INTO t VALUES (?, ?, ?)", """[{"type":"INTEGER","value":"five"},{"type":"TEXT","value":"y"},{"type":"REAL","value":1}]""")
        run("SELECT n, s, r FROM t", "")
        assertEquals(99999, results[2])
        // The INTEGER comes back as a Long (5L) and the REAL as a Double.
        assertEquals(listOf(listOf(5L, "x", 1712345678.25)), results[3])
    }
}
