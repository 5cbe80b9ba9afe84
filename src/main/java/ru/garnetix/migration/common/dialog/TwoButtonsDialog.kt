/*
 * Builds a dialog fragment with a title, a description and two buttons from the values its Builder
 * collects. onCreateDialog inflates the binding, fills in the texts and an optional cancel text
 * color, hides an empty title or description and re-links the layout constraints, then wires each
 * button to run its optional action and dismiss. The binding is valid only from onCreateDialog
 * until onDestroyView. The constructor values are not saved, so onCreate closes any instance
 * restored from saved state.
 */
package ru.garnetix.migration.common.dialog

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import androidx.annotation.ColorRes
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isGone
import ru.garnetix.Garnetix
import ru.garnetix.R
import ru.garnetix.databinding.DialogTwoButtonsBinding
import ru.garnetix.migration.common.core.BaseDialog

/**
 * Диалоговое окно с двумя кнопками: отмена и действие
 */
class TwoButtonsDialog private constructor(
    private val title: String?,
    private val description: String?,
    private val positiveText: String?,
    private val negativeText: String?,
    private val positiveAction: (() -> Unit)?,
    private val negativeAction: (() -> Unit)?,
    @ColorRes private val negativeButtonTextColor: Int?
) : BaseDialog() {

    /**
     * The fragment manager rebuilds a shown dialog through this after the activity is recreated.
     * The texts and actions are gone then, so the rebuilt dialog closes.
     */
    constructor() : this(null, null, null, null, null, null, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

    /**
     * Set in onCreateDialog and cleared in onDestroyView; reading binding outside that window
     * throws a NullPointerException from the double-bang.
     */
    private var _binding: DialogTwoButtonsBinding? = null
    private val binding
        get() = _binding!!

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _binding = DialogTwoButtonsBinding.inflate(LayoutInflater.from(context))

        // Closing by back press or outside tap does not go through the cancel button listener, so
        // negativeAction does not run then.
        val dialog = AlertDialog.Builder(requireActivity())
            .setView(binding.root)
            .setCancelable(true)
            .create()

        binding.title.text = title
        binding.description.text = description
        // A null value keeps the color from the layout; otherwise the value is a color resource id
        // passed to Garnetix.getClr.
        negativeButtonTextColor?.let {
            binding.cancelButton.setTextColor(Garnetix.getClr(it))
        }

        // Each helper clones the current constraints of the layout, so when both texts are empty
        // the second helper keeps the change made by the first.
        hideTitleIfEmpty()
        hideDescriptionIfEmpty()

        binding.actionButton.text = positiveText
        binding.cancelButton.text = negativeText

        // The action runs before dismiss, so if the action throws, the dialog stays open.
        binding.cancelButton.setOnClickListener {
            negativeAction?.invoke()
            this.dismiss()
        }

        binding.actionButton.setOnClickListener {
            positiveAction?.invoke()
            this.dismiss()
        }

        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        dialog.window?.setBackgroundDrawableResource(R.drawable.background_rounded_corners_dialog)

        return dialog
    }

    private fun hideTitleIfEmpty() {
        // Null and "" are treated alike. With title "", the title is gone and the description's
        // top is pinned to the parent's top with a 24dp margin.
        if (title.isNullOrEmpty()) {
            binding.title.isGone = true
            val topMargin = resources.getDimensionPixelSize(R.dimen.margin_24dp)

            val constraintSet = ConstraintSet()
            constraintSet.clone(binding.constraint)
            constraintSet.connect(
                R.id.description,
                ConstraintSet.TOP,
                ConstraintSet.PARENT_ID,
                ConstraintSet.TOP,
                topMargin
            )
            constraintSet.applyTo(binding.constraint)
        }
    }

    private fun hideDescriptionIfEmpty() {
        // With a null description, the buttons container's top is attached to the title's bottom
        // with a 12dp margin.
        if (description.isNullOrEmpty()) {
            binding.description.isGone = true
            val topMargin = resources.getDimensionPixelSize(R.dimen.margin_12dp)

            val constraintSet = ConstraintSet()
            constraintSet.clone(binding.constraint)
            constraintSet.connect(
                R.id.buttons_container,
                ConstraintSet.TOP,
                R.id.title,
                ConstraintSet.BOTTOM,
                topMargin
            )
            constraintSet.applyTo(binding.constraint)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references so the fragment does not hold destroyed views.
        _binding = null
    }

    /**
     * Each setter stores its value and returns the same builder through apply. Fields that were
     * never set stay null. Each build call creates a new dialog, and every dialog built this way
     * gets the same action lambdas.
     */
    data class Builder(
        var title: String? = null,
        var description: String? = null,
        var positiveText: String? = null,
        var negativeText: String? = null,
        var positiveAction: (() -> Unit)? = null,
        var negativeAction: (() -> Unit)? = null,
        var negativeButtonTextColor: Int? = null
    ) {
        fun title(title: String) = apply { this.title = title }
        fun description(description: String?) = apply { this.description = description }
        fun positiveText(positiveText: String) = apply { this.positiveText = positiveText }
        fun negativeText(negativeText: String) = apply { this.negativeText = negativeText }
        fun positiveAction(positiveAction: () -> Unit) =
            apply { this.positiveAction = positiveAction }

        fun negativeAction(negativeAction: () -> Unit) =
            apply { this.negativeAction = negativeAction }

        fun negativeButtonTextColor(@ColorRes negativeButtonTextColor: Int?) =
            apply { this.negativeButtonTextColor = negativeButtonTextColor }

        fun build() = TwoButtonsDialog(
            title,
            description,
            positiveText,
            negativeText,
            positiveAction,
            negativeAction,
            negativeButtonTextColor
        )
    }

}
