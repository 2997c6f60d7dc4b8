/*
 * A click handler for a dialog button: it clears BonusManager's pending account id and closes the
 * dialog, whichever button index it gets.
 */
package com.tech.analytics.activity

import android.content.DialogInterface
import com.tech.analytics.managers.BonusManager

/**
 * The "return" button of the account-adding error dialog: gives up the account whose adding did
 * not finish and stays with the signed-in account, so the dialog is not shown again.
 */
class ReturnToAccountsListener(private val activity: MainActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        BonusManager.pendingAccountId = null
        dialog?.dismiss()
    }
}
