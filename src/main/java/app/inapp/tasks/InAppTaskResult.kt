/*
 * Mutable outcome a task fills in before reporting completion.
 */
package app.inapp.tasks

data class InAppTaskResult(
    var success: Boolean = false,
    var data: Any? = null,
    var errorDescription: String? = null
)
