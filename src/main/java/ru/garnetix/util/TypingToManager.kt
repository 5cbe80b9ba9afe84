package ru.garnetix.util

import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import ru.garnetix.migration.common.core.BaseView
import ru.garnetix.migration.common.core.BaseViewModel

/**
 * Tracks whether the user is typing in the chat's input: bindView starts watching the field for
 * the given dialog, send ends the typing state once the message goes out. No push channel is
 * rebuilt here, so the state stays on this device.
 */
class TypingToManager(private val viewModel: BaseViewModel<out BaseView>) {

    private var dialogId = 0
    private var typingSince = 0L
    private var watcher: TextWatcher? = null

    fun bindView(editText: EditText, dialogId: Int) {
        this.dialogId = dialogId
        watcher?.let { editText.removeTextChangedListener(it) }
        watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (!s.isNullOrEmpty() && typingSince == 0L) typingSince = SystemClock.elapsedRealtime()
            }
        }.also { editText.addTextChangedListener(it) }
    }

    fun send() {
        typingSince = 0L
    }
}
