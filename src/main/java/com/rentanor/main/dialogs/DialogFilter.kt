/*
 * Dialog that lets the user edit a start and end date and time, pre-filled from the constructor.
 * It passes the four texts to the callback only when both pairs parse and the start is not after
 * the end. onCreateDialog builds the view and keeps references to its fields. onStart then takes
 * over the OK button's clicks so that a failed inputCheck leaves the dialog open with the error
 * text shown.
 */
package com.rentanor.main.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rentanor.R
import com.rentanor.views.MaterialEditText
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

class DialogFilter(
    private val startDate: String = "",
    private val startTime: String = "",
    private val endDate: String = "",
    private val endTime: String = "",
    private val callback: (String, String, String, String) -> Unit = { _, _, _, _ -> }
) : DialogFragment() {

    private lateinit var ctx: Context
    private lateinit var activity: Activity
    // These views are assigned in onCreateDialog. The DialogFragment lifecycle runs that before
    // onStart, and inputCheck is only reached through the OK button set there.
    private lateinit var errorMessage: TextView
    private lateinit var startDateText: MaterialEditText
    private lateinit var endDateText: MaterialEditText
    private lateinit var startTimeText: MaterialEditText
    private lateinit var endTimeText: MaterialEditText

    companion object {
        const val TAG: String = "Dialog Filter"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog the system recreates has lost its caller's callback, so it closes unshown.
        if (savedInstanceState != null) {
            // With showsDialog off, the fragment neither builds nor shows a dialog while it is
            // being dismissed.
            showsDialog = false
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        ctx = requireContext()
        activity = requireActivity()

        val v = activity.layoutInflater.inflate(R.layout.dialog_filter, null)
        val dialogBuilder =
            MaterialAlertDialogBuilder(ctx, R.style.ThemeOverlay_App_AlertDialog)
        dialogBuilder.setTitle("Filter")

        errorMessage = v.findViewById(R.id.error_message)
        startDateText = v.findViewById(R.id.start_date)
        startTimeText = v.findViewById(R.id.start_time)
        endDateText = v.findViewById(R.id.end_date)
        endTimeText = v.findViewById(R.id.end_time)

        // This pattern matches the date half of the "dd/MM/yyyy HH:mm" pattern that inputCheck
        // parses.
        startDateText.setDateFormatString("dd/MM/yyyy")
        endDateText.setDateFormatString("dd/MM/yyyy")

        startDateText.setText(startDate)
        startTimeText.setText(startTime)
        endDateText.setText(endDate)
        endTimeText.setText(endTime)

        // Listener is attached in onStart so the dialog stays open on invalid input
        dialogBuilder.setPositiveButton("OK", null)

        dialogBuilder.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }

        dialogBuilder.setView(v)
        return dialogBuilder.create()
    }

    override fun onStart() {
        super.onStart()

        // The AlertDialog's buttons can be fetched here because super.onStart has already shown
        // the dialog.
        val dialog = dialog as AlertDialog
        dialog.setCanceledOnTouchOutside(false)
        val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // This listener belongs to the button itself, so the dialog closes only through the
        // dismiss call below and stays open when the check fails.
        positiveButton.setOnClickListener {
            if (inputCheck()) {
                callback(startDateText.text, startTimeText.text, endDateText.text, endTimeText.text)
                dialog.dismiss()
            }
        }
    }

    /**
     * Combines each date and time as "dd/MM/yyyy HH:mm". For example, "01/02/2024 09:30" and
     * "01/02/2024 08:00" give a start after the end, which is rejected. Text not in this form
     * is rejected too.
     */
    private fun inputCheck(): Boolean {
        var valid = true
        // The format stays lenient, so an out-of-range day such as 32/01/2024 rolls over to
        // 01/02/2024 instead of failing.
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        // Parsing with a ParsePosition returns null on failure instead of throwing, and the null
        // checks below rely on that.
        val startDateTime = sdf.parse("${startDateText.text} ${startTimeText.text}", ParsePosition(0))
        val endDateTime = sdf.parse("${endDateText.text} ${endTimeText.text}", ParsePosition(0))

        // Only a positive comparison is rejected, so a start equal to the end passes. For example,
        // "05/03/2024 10:00" for both is accepted.
        if (startDateTime == null || endDateTime == null || startDateTime.compareTo(endDateTime) > 0) {
            errorMessage.visibility = View.VISIBLE
            valid = false
        }
        return valid
    }

}
