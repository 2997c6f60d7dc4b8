/*
 * Builds an OkHttp request from a URL string, method, headers and optional text body, runs it
 * asynchronously on one shared client, and reports the outcome through a callback. Each stage
 * (request preparation, transport, response decoding) maps its failure to a SessionError and
 * returns early, so each path ends in one call to the handler. The client's interceptor unzips
 * gzip bodies before onResponse turns the bytes into text with the charset named in the options.
 */
package app.networking.session

import android.util.Log
import com.tech.analytics.session.AppSession
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.google.common.base.Throwables
import com.tech.analytics.InstafracApplication
import io.fabric.sdk.android.Fabric
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.GzipSource
import okio.Okio
import java.io.IOException
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URISyntaxException
import java.net.UnknownHostException
import java.net.UnknownServiceException
import java.nio.charset.Charset

class InstagramURLSession {
    /**
     * Log tag used by the interceptor when a response lists more than one content encoding.
     */
    val TAG = InstagramURLSession::class.java.simpleName

    /**
     * One client per session object; its connection pool and dispatcher are shared by all calls
     * made through executeRequest.
     */
    var client: OkHttpClient

    init {
        // No cookies are stored or sent and no cache is used, so each request carries only the
        // headers the caller passes. Redirects are not followed, so a 3xx arrives in onResponse
        // with its own status and headers.
        client = OkHttpClient.Builder()
                .addInterceptor(UnzippingInterceptor())
                .cookieJar(CookieJar.NO_COOKIES)
                .cache(null)
                .retryOnConnectionFailure(true)
                .followRedirects(false)
                .build()

        // Lets up to 32 enqueued calls to one host run at once; further calls to that host wait in
        // the dispatcher queue.
        client.dispatcher().maxRequestsPerHost = 32
    }

    /**
     * Returns at once. The handler runs on the caller's thread when preparation fails, or later on
     * an OkHttp background thread. errorCode is null only when a response was received, so any
     * HTTP status, including 3xx, 4xx and 5xx, counts as success here.
     */
    fun executeRequest(urlStr: String, httpMethod: String, headers: Map<String, String>?, httpBody: String?, options: InstagramURLSessionOptions, completionHandler: (InstagramURLSessionResponse) -> Unit) {
        val requestBody: RequestBody?

        // Prepare the request
        var request: Request
        // Exceptions not caught by the inner blocks, such as builder.url rejecting a malformed or
        // non-http URL string, are reported as badURL.
        try {
            val builder = Request.Builder()
            builder.url(urlStr)

            try {
                if (httpBody != null) {
                    // A null media type adds no Content-Type from the body, so the caller must
                    // send one in headers if the server needs it; the text is encoded as UTF-8.
                    requestBody = RequestBody.create(null, httpBody)
                } else {
                    requestBody = null
                }
            } catch (e: Exception) {
                completionHandler(InstagramURLSessionResponse(SessionError.requestBodyPrep, null, null, null, e.message, Throwables.getStackTraceAsString(e)))
                return
            }

            try {
                // OkHttp checks method and body together here, e.g. GET with a non-null httpBody
                // or POST with a null one throws and becomes requestMethod.
                builder.method(httpMethod, requestBody)
            } catch (e: Exception) {
                completionHandler(InstagramURLSessionResponse(SessionError.requestMethod, null, null, null, e.message, Throwables.getStackTraceAsString(e)))
                return
            }


            try {
                if (headers != null) {
                    for ((key, value) in headers) {
                        // addHeader keeps earlier values of the same name rather than replacing
                        // them; a name or value OkHttp rejects ends the call with
                        // requestHeaderPrep.
                        builder.addHeader(key, value)
                    }
                }
            } catch (e: Exception) {
                completionHandler(InstagramURLSessionResponse(SessionError.requestHeaderPrep, null, null, null, e.message, Throwables.getStackTraceAsString(e)))
                return
            }

            try {
                request = builder.build()
            } catch (e: Exception) {
                completionHandler(InstagramURLSessionResponse(SessionError.requestHeaderPrep, null, null, null, e.message, Throwables.getStackTraceAsString(e)))
                return
            }
        } catch (e: Exception) {
            completionHandler(InstagramURLSessionResponse(SessionError.badURL, null, null, null, e.message, Throwables.getStackTraceAsString(e)))
            return
        }

        // OkHttp calls exactly one of onFailure or onResponse for this call, on a background
        // thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Exception types without a branch below keep unknown, code 99999.
                var errorCode = SessionError.unknown

                when (e) {
                    is MalformedURLException -> errorCode = SessionError.malformedURL
                    is URISyntaxException -> errorCode = SessionError.uriSyntax
                    is SocketTimeoutException -> errorCode = SessionError.javaSocketTimeout
                    is ProtocolException -> errorCode = SessionError.javaProtocol
                    is SocketException -> errorCode = SessionError.javaSocket
                    is UnknownHostException -> errorCode = SessionError.unknownHost
                    is UnknownServiceException -> {
                        // Only this case is also sent to crash reporting: first a fixed marker
                        // message, then the exception itself, each guarded so a reporting failure
                        // cannot stop the handler call below.
                        errorCode = SessionError.unknownService
                        val msg = "Class: ${InstagramURLSession::class.java} 1"
                        // Crash reporting failures are ignored
                        try {
                            Fabric.with(InstafracApplication.instance, Answers())
                            AppSession.load()
                            if (AppSession.hasUserId()) {
                                AppSession.load()
                                // The identifier is set before logging so the report is tied to
                                // the stored session user, when one exists.
                                Crashlytics.setUserIdentifier(AppSession.userId())
                            }
                            Crashlytics.log(msg)
                        } catch (ignored: Exception) {
                        }
                        try {
                            Fabric.with(InstafracApplication.instance, Answers())
                            AppSession.load()
                            if (AppSession.hasUserId()) {
                                AppSession.load()
                                Crashlytics.setUserIdentifier(AppSession.userId())
                            }
                            Crashlytics.logException(e)
                        } catch (ignored: Exception) {
                        }
                    }
                }

                // Failure responses carry no status, headers or body, only the exception message
                // and its stack trace as text.
                completionHandler(InstagramURLSessionResponse(errorCode, null, null, null, e.message, Throwables.getStackTraceAsString(e)))
            }

            override fun onResponse(call: Call, response: Response) {
                val statusCode = response.code()
                // Each header name maps to all of its values, so repeated headers keep every
                // value.
                val headers = response.headers().toMultimap()

                val body = response.body()
                var responseBody: String? = null
                if (body != null) {
                    val responseDecoding = options.httpResponseDecodingOption
                    // body.bytes() reads the whole body into memory. If httpResponseDecodingOption
                    // is null or names an unsupported charset, Charset.forName throws and the
                    // caller gets responseDecode instead of the status.
                    try {
                        responseBody = String(body.bytes(), Charset.forName(responseDecoding))
                    } catch (e: Exception) {
                        completionHandler(InstagramURLSessionResponse(SessionError.responseDecode, null, null, null, e.message, Throwables.getStackTraceAsString(e)))
                        return
                    }

                }

                // Final callback
                completionHandler(InstagramURLSessionResponse(null, statusCode, headers, responseBody, null, null))
            }
        })
    }

    /**
     * As an application interceptor it sees the response after OkHttp's own transparent
     * decompression, so a gzip body here is one OkHttp left encoded, as when the request set
     * Accept-Encoding itself.
     */
    inner class UnzippingInterceptor : Interceptor {

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val originalResponse = chain.proceed(chain.request())
            if (originalResponse.body() == null) {
                return originalResponse
            }
            val contentEncoding = originalResponse.headers().toMultimap()["Content-Encoding"]

            // A list such as ["gzip", "br"] still passes this check, but only gzip is undone; the
            // size check below only logs it.
            if (originalResponse.body() != null && contentEncoding != null && contentEncoding.contains("gzip")) {
                if(contentEncoding.size != 1) {
                    Log.d(TAG, "contentEncoding.size is not 1:" + contentEncoding.size)
                }
                // we have a gzip response - must unzip
                val gzippedResponseBody = originalResponse.body()!!
                val gzippedBodySource = gzippedResponseBody.source()
                val ungzippedBodySource = GzipSource(gzippedBodySource)
                // The body handed on is unzipped, so the zipped encoding and length go.
                val headers = originalResponse.headers().newBuilder().removeAll("Content-Encoding").removeAll("Content-Length").build()

                // The whole unzipped body is read into memory as UTF-8 text and wrapped in a new
                // body with the original content type.
                return originalResponse.newBuilder()
                        .headers(headers)
                        .body(ResponseBody.create(gzippedResponseBody.contentType(), Okio.buffer(ungzippedBodySource).readUtf8()))
                        .build()
            } else {
                return originalResponse
            }
        }

    }
}
