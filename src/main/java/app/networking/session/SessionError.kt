/*
 * Request failure categories, each with a numeric code; unknown (99999) covers any exception
 * without its own entry.
 */
package app.networking.session

enum class SessionError constructor(val code: Int){

    badURL(1),
    requestBodyEncode(2),
    requestBodyPrep(3),
    requestMethod(4),
    requestHeaderPrep(5),
    responseDecode(6),
    malformedURL(7),
    uriSyntax(8),
    javaSocket(9),
    javaSocketTimeout(10),
    javaProtocol(11),
    unknownHost(12),
    unknownService(13),

    unknown(99999)
}
