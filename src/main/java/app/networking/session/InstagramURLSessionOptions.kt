/*
 * Holds charset names for encoding the request body and decoding response bytes.
 */
package app.networking.session

data class InstagramURLSessionOptions (val httpBodyEncodingOption:String?, val httpResponseDecodingOption:String?)
