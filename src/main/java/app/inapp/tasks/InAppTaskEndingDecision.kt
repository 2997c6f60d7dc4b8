/*
 * Listener decisions; CANCEL and END both end the task.
 */
package app.inapp.tasks

enum class InAppTaskEndingDecision{
    END,
    RETRY,
    CANCEL
}
