/*
 * Asks whether to call the stored phone number and, on confirmation, opens the dialer with it. The
 * number is kept across recreation through the saved state.
 */
package ru.garnetix.dialog

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import ru.garnetix.R

/**
 * Asks whether to call the phone and opens the dialer with it.
 */
class CallDialog : AppCompatDialogFragment() {

    /**
     * Empty until set. Restored in onCreate so the question and the dial survive recreation.
     */
    var phone: String = ""

    /**
     * JvmName keeps this method apart from the property's own setter, which would otherwise have
     * the same Java signature.
     */
    @JvmName("assignPhone")
    fun setPhone(phone: String) {
        this.phone = phone
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a saved value replaces the current one; a first creation keeps whatever was set.
        savedInstanceState?.getString("phone")?.let { phone = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("phone", phone)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.call_question, phone))
            .setPositiveButton(R.string.call) { _, _ ->
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.filter { it.isDigit() || it == '+' })))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
}
