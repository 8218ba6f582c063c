/*
 * Builds a settings screen with three dropdowns for the printer, paper size and sales document
 * printing, each stored through the activity under the keys "printer", "paper_size" and
 * "document_printing". onCreateView inflates the layout, binds the dropdowns, registers two result
 * launchers and only then fills the dropdowns, because the Bluetooth setup may launch the enable
 * request right away. Each dropdown shows the stored value when the screen opens and writes its
 * text back on every item click. If the user cancels the Bluetooth enable request, a dialog asks
 * them to turn it on.
 */
package com.rentanor.main.fragments

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.rentanor.R
import com.rentanor.main.dialogs.DialogGeneric
import com.rentanor.main.dialogs.DialogPrinter
import com.rentanor.views.MaterialDropdown

class FragmentSettings : BaseFragment() {
    companion object {
        const val PERMISSION_REQUEST_CODE = 10

        const val TAG = "Settings"
    }

    private lateinit var printerSelectionDropdown : MaterialDropdown
    private lateinit var printerPaperSizeDropdown : MaterialDropdown
    private lateinit var salesDocumentPrintingDropdown : MaterialDropdown

    /**
     * Assigned in initBluetoothDropdown each time the view is created, and stays null until then.
     */
    private var bluetoothManager: BluetoothManager? = null

    /**
     * Bluetooth's result connection state are handled by this launcher
     */
    private lateinit var bluetoothRequestLauncher: ActivityResultLauncher<Intent>

    /**
     * Launcher for permission requests (its result callback does nothing)
     */
    lateinit var permissionRequestLauncher: ActivityResultLauncher<Intent>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_settings, null)

        printerSelectionDropdown = view.findViewById(R.id.printer_selection)
        printerPaperSizeDropdown = view.findViewById(R.id.printer_paper_size)
        salesDocumentPrintingDropdown = view.findViewById(R.id.sales_document_printing)

        // Must be registered before initBluetoothDropdown runs, since that method may call launch
        // on it.
        bluetoothRequestLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_CANCELED) {
                DialogGeneric(
                    "Bluetooth",
                    "Please turn on Bluetooth to connect to the printer.",
                    "OK",
                    { dialog , which ->
                        dialog.dismiss()
                    },
                    "CANCEL",
                    { dialog , which ->
                        dialog.dismiss()
                        // Only the CANCEL button shows this toast; OK just closes the dialog.
                        handlerAlert.setToast("Bluetooth is not turned on.")
                    }
                ).show(fm, "Dialog Generic")
            }
        }

        permissionRequestLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()) { }

        initBluetoothDropdown()
        initPaperSizeDropdown()
        initDocumentPrintingDropdown()

        return view
    }

    /** Fills the paired printers and saves the chosen one to the preferences */
    private fun initBluetoothDropdown() {
        bluetoothManager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // The !! holds because bluetoothManager is assigned on the line above.
        val bluetoothAdapter = bluetoothManager!!.adapter
        if (!bluetoothAdapter.isEnabled) {
            // The launch is asynchronous, so the code below runs at once and does not wait for the
            // user to answer.
            bluetoothRequestLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        }
        // The list is read while the enable request may still be pending, so it shows the paired
        // devices as they are when the screen opens.
        printerSelectionDropdown.setDropdownList(DialogPrinter.pairedPrinterNames(bluetoothAdapter))
        // Stores the displayed text, not the position, so the saved value is the printer name
        // itself.
        printerSelectionDropdown.setOnItemClickListener { parent, view , position, id ->
            activity.writeToPreference("printer", printerSelectionDropdown.text)
        }
        printerSelectionDropdown.setText(activity.getFromPreference("printer"))
    }

    /** Fills the paper size options and saves the chosen one to the preferences
     * Currently: 58MM and 80MM only
     **/
    private fun initPaperSizeDropdown() {
        // The stored value is free text, so a stored size that is not in this list is still shown
        // by setText.
        printerPaperSizeDropdown.setDropdownList(arrayListOf("58MM", "80MM"))
        printerPaperSizeDropdown.setText(activity.getFromPreference("paper_size"))
        printerPaperSizeDropdown.setOnItemClickListener { parent, view , position, id ->
            activity.writeToPreference("paper_size", printerPaperSizeDropdown.text)
        }
    }

    /** Fills the document printing options and saves the chosen one to the preferences
     * Currently: YES and NO only
     **/
    private fun initDocumentPrintingDropdown() {
        salesDocumentPrintingDropdown.setDropdownList(arrayListOf("YES", "NO"))
        salesDocumentPrintingDropdown.setText(activity.getFromPreference("document_printing"))
        salesDocumentPrintingDropdown.setOnItemClickListener { parent, view , position, id ->
            activity.writeToPreference("document_printing", salesDocumentPrintingDropdown.text)
        }
    }
}
