/*
 * Key is a data class, so keys with equal identifier and param are equal and hash alike.
 */
package com.tech.analytics.models

/**
 * Keys of model requests: an identifier with its parameter (a search text, a user pk...).
 */
object DataRequests {
    data class Key(val identifier: InstagramResourceIdentifier, val param: String?)

    fun key(identifier: InstagramResourceIdentifier, param: String?): Key = Key(identifier, param)
}
