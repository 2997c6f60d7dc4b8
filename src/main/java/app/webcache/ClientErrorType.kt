/*
 * Only one error kind is defined: a failure to load.
 */
package app.webcache

/**
 * The kinds of client errors the SDK reports to the ad service.
 */
enum class ClientErrorType {
    HYPRErrorTypeFailureToLoad
}
