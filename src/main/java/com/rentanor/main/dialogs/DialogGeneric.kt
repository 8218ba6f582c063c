/*
 * Reusable dialog built from the title, message and button labels given to its constructor. The
 * positive button is always added. It runs the supplied listener, or just dismisses the dialog
 * when none is given. The negative button follows the same rule but is added only for a non-empty
 * label. onStart keeps taps outside the dialog from closing it.
 */
package com.rentanor.main.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rentanor.R

class DialogGeneric(
    private val title: String,
    private val contentString: String,
    private val positiveButtonText: String,
    private val positiveOnClickListener: DialogInterface.OnClickListener? = null,
    private val negativeButtonText: String? = null,
    private val negativeOnClickListener: DialogInterface.OnClickListener? = null
) : DialogFragment() {

    private lateinit var ctx: Context
    private lateinit var activity: Activity
    private lateinit var contentText: TextView

    companion object {
        const val TAG: String = "Dialog Generic"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        ctx = requireContext()
        activity = requireActivity()

        val v = activity.layoutInflater.inflate(R.layout.dialog_generic, null)
        val dialogBuilder =
            MaterialAlertDialogBuilder(ctx, R.style.ThemeOverlay_App_AlertDialog)
        dialogBuilder.setTitle(title)

        contentText = v.findViewById(R.id.message)
        contentText.text = contentString

        // A supplied listener takes the place of the dismiss lambda. The AlertDialog still closes
        // itself after a builder button's listener runs.
        if (positiveOnClickListener != null) {
            dialogBuilder.setPositiveButton(
                positiveButtonText,
                positiveOnClickListener
            )
        } else {
            dialogBuilder.setPositiveButton(positiveButtonText) { dialog, _ ->
                dialog.dismiss()
            }
        }

        // The negative button is shown only when it has a label
        if (negativeButtonText.isNullOrEmpty().not()) {
            if (negativeOnClickListener != null) {
                dialogBuilder.setNegativeButton(
                    negativeButtonText,
                    negativeOnClickListener
                )
            } else {
                dialogBuilder.setNegativeButton(negativeButtonText) { dialog, _ ->
                    dialog.dismiss()
                }
            }

        }
        // The inflated layout carries only the message text, and the title and buttons come from
        // the builder.
        dialogBuilder.setView(v)
        return dialogBuilder.create()
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog as AlertDialog
        // This blocks only taps outside the dialog, so the back button can still cancel it.
        dialog.setCanceledOnTouchOutside(false)
    }

}
