/*
 * Dialog click listener that ignores every click; one shared stateless instance.
 */
package app.ui.callbacks

import android.content.DialogInterface

object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
