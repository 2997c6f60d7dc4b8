/*
 * Keeps at most one shared dialog; dismiss clears the reference, so a second dismiss does nothing.
 */
package app.analytics.data

import android.app.Dialog

/**
 * Holds the app's shared dialog: dismiss() closes it.
 */
class DialogManager private constructor() {
    private var dialog: Dialog? = null

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    companion object {
        val instance = DialogManager()
    }
}
