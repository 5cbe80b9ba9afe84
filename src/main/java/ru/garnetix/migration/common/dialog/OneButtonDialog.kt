/*
 * Shows a modal dialog with an optional title, an optional description and one button, all set up
 * through the arguments bundle. Builder or newInstance packs the values into a Bundle, onCreate
 * reads them back into fields, and onCreateDialog inflates the binding, fills the views, hides
 * empty texts by rewiring constraints and wires the button. One cancelable flag controls
 * back-press cancelling, outside-touch cancelling and auto-dismiss after the button action, and
 * onResume uses it to block the back key. The binding lives from onCreateDialog until
 * onDestroyView.
 */
package ru.garnetix.migration.common.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintSet
import kotlinx.parcelize.Parcelize
import ru.garnetix.R
import ru.garnetix.databinding.DialogOneButtonBinding
import ru.garnetix.migration.common.core.BaseDialog
import ru.garnetix.migration.common.getParcelableExtra

/**
 * Диалоговое окно с 1 кнопкой
 */
class OneButtonDialog : BaseDialog() {

    private var binding: DialogOneButtonBinding? = null

    private var title: String? = null
    private var description: String? = null
    private var btnText: String? = null
    private var btnAction: DialogAction? = null
    /**
     * Defaults to true, so the dialog can be dismissed unless the arguments say otherwise.
     */
    private var isCanceledOnTouchOutside: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = arguments?.getString(ONE_BUTTON_DIALOG_TITLE)
        description = arguments?.getString(ONE_BUTTON_DIALOG_DESCRIPTION)
        btnText = arguments?.getString(ONE_BUTTON_DIALOG_BUTTON_TEXT)
        btnAction = arguments?.getParcelableExtra(ONE_BUTTON_DIALOG_ACTION, DialogAction::class.java)
        // When arguments exist but lack the key, Bundle.getBoolean returns false. The true
        // fallback applies only when there are no arguments at all.
        isCanceledOnTouchOutside = arguments?.getBoolean(ONE_BUTTON_DIALOG_CANCELABLE) ?: true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = DialogOneButtonBinding.inflate(LayoutInflater.from(context))
        val dialogBuilder =
            AlertDialog.Builder(requireActivity())
                .setView(binding?.root)
                .setCancelable(isCanceledOnTouchOutside)
        // Views are filled inside apply, before the dialog is shown. This relies on onCreate
        // having already copied the arguments into the fields.
        return dialogBuilder.create().apply {
            binding?.title?.text = title
            binding?.description?.text = description
            hideTitleIfEmpty()
            hideDescriptionIfEmpty()
            binding?.button?.text = btnText
            binding?.button?.setOnClickListener {
                // Null when the dialog was built without an action, because newInstance then
                // stores nothing under the action key.
                btnAction?.action?.invoke()
                // A non-cancelable dialog stays open after the click, so the action itself must
                // close it.
                if (isCanceledOnTouchOutside) {
                    this@OneButtonDialog.dismiss()
                }
            }
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // This second call sets the final window background, replacing the transparent one set
            // just before.
            window?.setBackgroundDrawableResource(R.drawable.background_rounded_corners_dialog)
            setCanceledOnTouchOutside(isCanceledOnTouchOutside)
        }
    }

    override fun onResume() {
        super.onResume()
        // блокируем нажатие на "Назад"
        if (!isCanceledOnTouchOutside) {
            // Returning true for KEYCODE_BACK consumes the key so the dialog stays open. Other
            // keys return false and are handled as usual. The listener is set again on each
            // resume.
            dialog?.setOnKeyListener { _, keyCode, _ ->
                keyCode == KeyEvent.KEYCODE_BACK
            }
        }
    }

    private fun hideTitleIfEmpty() {
        if (title.isNullOrEmpty()) {
            binding?.title?.visibility = View.GONE
            // With the title gone, the description's top is pinned to the parent's top with this
            // margin, so no gap is left above it.
            val margin = resources.getDimensionPixelSize(R.dimen.margin_24dp)
            val constraintSet = ConstraintSet()
            constraintSet.clone(binding?.constraint)
            constraintSet.connect(
                R.id.description,
                ConstraintSet.TOP,
                ConstraintSet.PARENT_ID,
                ConstraintSet.TOP,
                margin
            )
            constraintSet.applyTo(binding?.constraint)
        }
    }

    private fun hideDescriptionIfEmpty() {
        // With the description gone, the button container is attached below the title instead.
        if (description.isNullOrEmpty()) {
            binding?.description?.visibility = View.GONE
            val margin = resources.getDimensionPixelSize(R.dimen.margin_24dp)
            val constraintSet = ConstraintSet()
            constraintSet.clone(binding?.constraint)
            constraintSet.connect(
                R.id.buttons_container,
                ConstraintSet.TOP,
                R.id.title,
                ConstraintSet.BOTTOM,
                margin
            )
            constraintSet.applyTo(binding?.constraint)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view binding so the destroyed views are not kept alive by this fragment.
        binding = null
    }

    companion object {
        const val ONE_BUTTON_DIALOG_TITLE = "ONE_BUTTON_DIALOG_TITLE"
        const val ONE_BUTTON_DIALOG_DESCRIPTION = "ONE_BUTTON_DIALOG_DESCRIPTION"
        const val ONE_BUTTON_DIALOG_BUTTON_TEXT = "ONE_BUTTON_DIALOG_BUTTON_TEXT"
        const val ONE_BUTTON_DIALOG_ACTION = "ONE_BUTTON_DIALOG_ACTION"
        const val ONE_BUTTON_DIALOG_CANCELABLE = "ONE_BUTTON_DIALOG_CANCELABLE"

        /**
         * Wraps the click callback in a Parcelable so it can be stored in the arguments bundle.
         */
        @Parcelize
        data class DialogAction(val action: () -> Unit) : Parcelable {
            /**
             * Returns the stored lambda without calling it. The click handler calls action
             * directly instead.
             */
            fun invoke(): () -> Unit = action
        }

        fun newInstance(
            title: String?,
            description: String?,
            btnText: String?,
            btnAction: (() -> Unit)?,
            cancelableOnTouchOutside: Boolean
        ): OneButtonDialog {
            return OneButtonDialog().apply {
                val bundle =
                    Bundle().apply {
                        putString(ONE_BUTTON_DIALOG_TITLE, title)
                        putString(ONE_BUTTON_DIALOG_BUTTON_TEXT, btnText)
                        putString(ONE_BUTTON_DIALOG_DESCRIPTION, description)
                        putBoolean(ONE_BUTTON_DIALOG_CANCELABLE, cancelableOnTouchOutside)
                        // The key is only written when an action is given, which is how the click
                        // handler sees null.
                        btnAction?.let { putParcelable(ONE_BUTTON_DIALOG_ACTION, DialogAction(it)) }
                    }
                arguments = bundle
            }
        }
    }

    /**
     * Mutable, chainable holder whose defaults match the dialog's field defaults. Each call to
     * build passes the current values to newInstance and returns a new dialog.
     */
    data class Builder(
        var title: String? = null,
        var description: String? = null,
        var btnText: String? = null,
        var btnAction: (() -> Unit)? = null,
        var isCanceledOnTouchOutside: Boolean = true
    ) {
        fun title(title: String) = apply { this.title = title }
        fun description(description: String?) = apply { this.description = description }
        fun btnText(btnText: String) = apply { this.btnText = btnText }
        fun btnAction(btnAction: () -> Unit) = apply { this.btnAction = btnAction }
        fun isCanceledOnTouchOutside(isCancelable: Boolean) = apply {
            this.isCanceledOnTouchOutside = isCancelable
        }

        fun build() = newInstance(
            title, description, btnText, btnAction, isCanceledOnTouchOutside
        )
    }
}
