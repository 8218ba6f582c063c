/*
 * Shows a printer settings dialog with three dropdowns: paired Bluetooth device, paper size, and
 * whether sales documents print. Each dropdown is filled with its choices, preset from a stored
 * preference and saved back whenever an item is picked. onCreateDialog inflates the layout and
 * binds the dropdowns, then runs the init methods. Those methods read and write preferences
 * through the host activity cast to BaseActivity, so the dialog must be shown from such an
 * activity. onStart then stops taps outside from closing the dialog.
 */
package com.rentanor.main.dialogs

import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rentanor.R
import com.rentanor.main.activities.BaseActivity
import com.rentanor.views.MaterialDropdown

/**
 * The adapter's bonded devices supply the printer list.
 */
class DialogPrinter(private val bluetoothAdapter:BluetoothAdapter): DialogFragment() {

    private lateinit var printerPaperSizeDropdown: MaterialDropdown
    private lateinit var printerSelectionDropdown : MaterialDropdown
    private lateinit var salesDocumentPrintingDropdown: MaterialDropdown
    private lateinit var ctx: Context
    private lateinit var activity: Activity

    companion object {
        const val TAG = "Dialog Printer"

        /** The names of the printers paired with [bluetoothAdapter], as the printer dropdowns list them. */
        fun pairedPrinterNames(bluetoothAdapter: BluetoothAdapter): ArrayList<String> {
            val pairedDeviceSet: Set<BluetoothDevice> = bluetoothAdapter.bondedDevices
            return pairedDeviceSet.mapTo(
                ArrayList(pairedDeviceSet.size)
            ) { bluetoothDevice: BluetoothDevice ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // From Android 11 (API 30) the alias is preferred, falling back to the device
                    // name when no alias is set; earlier versions use only the name.
                    if (bluetoothDevice.alias == null) bluetoothDevice.name else bluetoothDevice.alias!!
                } else {
                    bluetoothDevice.name
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // activity is kept in a field because the init methods called below reach preferences
        // through it.
        ctx = requireContext()
        activity = requireActivity()
        val view = activity.layoutInflater.inflate(R.layout.dialog_printer, null)
        val dialogBuilder = MaterialAlertDialogBuilder(
            ctx,
            R.style.ThemeOverlay_App_AlertDialog
        )
        dialogBuilder.setTitle("Printer Settings" )

        printerSelectionDropdown = view.findViewById(R.id.printer_selection)
        printerPaperSizeDropdown = view.findViewById(R.id.printer_paper_size)
        salesDocumentPrintingDropdown = view.findViewById(R.id.sales_document_printing)

        // These must run after the findViewById calls above, since they use the lateinit dropdown
        // fields.
        initBluetoothDropdown()
        initPaperSizeDropdown()
        initDocumentPrintingDropdown()

        // Both buttons only dismiss, because selections are already written on item click, so
        // CANCEL does not undo them.
        dialogBuilder.setPositiveButton("OK") { dialog, _ ->
            dialog.dismiss()
        }
        dialogBuilder.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }

        dialogBuilder.setView(view)
        val dialog = dialogBuilder.create()

        return dialog
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog as AlertDialog
        // The cast holds because onCreateDialog returns an AlertDialog. Outside taps no longer
        // close it, but back still cancels it.
        dialog.setCanceledOnTouchOutside(false)
    }

    private fun initBluetoothDropdown() {

        // Init Bluetooth Printer Selection
        printerSelectionDropdown.setDropdownList(pairedPrinterNames(bluetoothAdapter))
        // Saves the chosen text under "printer", the key read back below to preset this field the
        // next time the dialog opens.
        printerSelectionDropdown.setOnItemClickListener { _, _, _, _ ->
            (activity as BaseActivity).writeToPreference("printer",printerSelectionDropdown.text)
        }
        printerSelectionDropdown.setText((activity as BaseActivity).getFromPreference("printer"))
    }

    private fun initPaperSizeDropdown() {

        // Paper Size Selection
        printerPaperSizeDropdown.setDropdownList(arrayListOf("58MM","80MM"))
        printerPaperSizeDropdown.setText((activity as BaseActivity).getFromPreference("paper_size"))
        printerPaperSizeDropdown.setOnItemClickListener { _, _, _, _ ->
            (activity as BaseActivity).writeToPreference("paper_size",printerPaperSizeDropdown.text)
        }
    }

    private fun initDocumentPrintingDropdown() {

        // Stored values are the literal labels: picking "NO" writes "NO" under
        // "document_printing".
        salesDocumentPrintingDropdown.setDropdownList(arrayListOf("YES","NO"))
        salesDocumentPrintingDropdown.setText((activity as BaseActivity).getFromPreference("document_printing"))
        salesDocumentPrintingDropdown.setOnItemClickListener { _, _, _, _ ->
            (activity as BaseActivity).writeToPreference("document_printing",salesDocumentPrintingDropdown.text)
        }
    }
}
