/*
 * Result of one request: a null errorCode means a response arrived; otherwise the error message
 * and trace are set.
 */
package app.networking.session

data class InstagramURLSessionResponse(val errorCode: SessionError?, val statusCode: Int?, val headers: Map<String, List<String>>?, val data: String?, val errorMessage: String?, val errorStackTrace: String?)
