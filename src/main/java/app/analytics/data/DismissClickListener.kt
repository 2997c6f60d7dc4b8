/*
 * Dialog click listener that dismisses DialogManager's dialog for any button pressed.
 */
package app.analytics.data

import android.content.DialogInterface

object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        app.analytics.data.DialogManager.instance.dismiss()
    }
}
