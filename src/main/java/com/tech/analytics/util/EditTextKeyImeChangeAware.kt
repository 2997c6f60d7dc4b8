/*
 * Passes every key event to a listener before the input method sees it. The listener only
 * observes: the return value always comes from the base class, so the key is handled as usual
 * afterwards.
 */
package com.tech.analytics.util

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

/**
 * An EditText that reports keys reaching it before the IME handles them, so a screen learns when
 * the back key closes the soft keyboard while the field has focus.
 */
class EditTextKeyImeChangeAware @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    interface KeyImeChange {
        fun onKeyIme(keyCode: Int, event: KeyEvent)
    }

    var keyImeChangeListener: KeyImeChange? = null

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        keyImeChangeListener?.onKeyIme(keyCode, event)
        return super.onKeyPreIme(keyCode, event)
    }
}
