/*
 * Shows a warning dialog whose message, positive button label and click handler come from the
 * constructor, with an optional negative button that only dismisses. onCreateDialog builds it from
 * the dialog_generic layout, and onStart then stops taps outside from closing it.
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

class DialogWarning(
    private val errorString: String,
    private val positiveButtonText: String,
    private val negativeButtonText: String? = null,
    private val onClickListener: DialogInterface.OnClickListener? = null,
) : DialogFragment() {

    private lateinit var errorText: TextView
    private lateinit var ctx: Context
    private lateinit var activity: Activity

    companion object {
        const val TAG = "dialog_generic"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        ctx = requireContext()
        activity = requireActivity()
        val view = activity.layoutInflater.inflate(R.layout.dialog_generic, null)
        val dialogBuilder = MaterialAlertDialogBuilder(
            ctx,
            R.style.ThemeOverlay_AlertDialog_Warning
        )
        dialogBuilder.setTitle("Warning")
        errorText = view.findViewById(R.id.message)
        errorText.text = errorString
        // With a null onClickListener the positive button just closes the dialog, since
        // AlertDialog buttons dismiss after a click.
        dialogBuilder.setPositiveButton(positiveButtonText, onClickListener)
        // When negativeButtonText is null, AlertDialog shows no negative button, so a caller
        // passing only the first two arguments gets a single-button warning.
        dialogBuilder.setNegativeButton(negativeButtonText) { dialog, _ ->
            dialog.dismiss()
        }
        dialogBuilder.setView(view)
        val dialog = dialogBuilder.create()

        return dialog
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog as AlertDialog
        // Only outside taps are blocked; back still cancels the dialog.
        dialog.setCanceledOnTouchOutside(false)
    }
}
