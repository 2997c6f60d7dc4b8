package app.analytics.data

import android.app.Dialog

/**
 * Holds the app's shared dialog: show() replaces and shows it, dismiss() closes it.
 */
class DialogManager private constructor() {
    private var dialog: Dialog? = null

    fun show(newDialog: Dialog) {
        dialog?.dismiss()
        dialog = newDialog
        newDialog.show()
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    companion object {
        val instance = DialogManager()
    }
}
