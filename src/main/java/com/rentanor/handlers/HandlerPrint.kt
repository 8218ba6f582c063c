/*
 * Drives a Bluetooth receipt printer. It finds the bonded printer named in preferences, opens an
 * RFCOMM socket to it, and lays out receipts and documents as a list of byte arrays that mix
 * printer control codes with GB18030 text. It then streams that list to the socket. Callers run
 * findBluetooth first, which stores the adapter and device in fields; initPrintReceipt or
 * initPrintDocument then reuse a connected socket or reopen one before handing off to the matching
 * layout method. Failures show a toast on the UI thread and then rethrow a plain Exception so the
 * caller can stop.
 */
package com.rentanor.handlers

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.rentanor.R
import com.rentanor.enums.DocumentType
import com.rentanor.main.activities.BaseActivity
import com.rentanor.main.dialogs.DialogGeneric
import com.rentanor.main.dialogs.DialogPrinter
import com.rentanor.profiles.Customer
import com.rentanor.profiles.Document
import com.rentanor.profiles.Receipt
import java.io.IOException
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * ctx is used for the Bluetooth system service and the alert helper; activity supplies
 * preferences, string resources, the fragment manager for dialogs, the permission checks and the
 * UI thread for toasts.
 */
class HandlerPrint(var ctx: Context, var activity: BaseActivity) {

    private val handlerPermission = HandlerPermission(activity,activity)
    private val handlerAlert = HandlerAlert(ctx, activity)

    /**
     * Set by findBluetooth; when it is non-null but no device matched, both print entry points
     * show the printer picker dialog instead of printing.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var bluetoothManager: BluetoothManager? = null
    /**
     * The bonded printer chosen by findBluetooth; openBluetooth dereferences it with !!, so it
     * must be set before any connection attempt.
     */
    private var bluetoothDevice: BluetoothDevice? = null
    /**
     * Kept after printing so the next job can reuse a still-connected socket; closeBluetooth
     * closes it but leaves the reference in place, which later sends the print entry points down
     * the reconnect path.
     */
    private var bluetoothSocket: BluetoothSocket? = null
    /**
     * Written only by openBluetooth after a successful connect; both layout methods write to it
     * with !!, so they must run after a connection is opened.
     */
    private var outputStream: OutputStream? = null
    private lateinit var bluetoothRequestLauncher: ActivityResultLauncher<Intent>

    companion object {
        // All text is encoded with this charset, including dividers and newlines, and
        // wrapStringUnicodeV2 measures row widths as encoded byte counts in it. ASCII therefore
        // counts one per character, while wider characters count more.
        private val CHARSET: Charset = Charset.forName("GB18030")
        private val TXT_SMALL = byteArrayOf(
            0x1B.toByte(),
            0x21.toByte(),
            0x01.toByte()
        ) // small text
        private val TXT_NORMAL = byteArrayOf(
            27,
            33,
            0
        ) // normal text
        private val TXT_2HEIGHT = byteArrayOf(
            0x1B.toByte(),
            0x21.toByte(),
            0x10.toByte()
        ) // double height
        private val TXT_2WIDTH = byteArrayOf(
            0x1B.toByte(),
            0x21.toByte(),
            0x20.toByte()
        ) // double width
        private val TXT_4SQUARE = byteArrayOf(
            0x1B.toByte(),
            0x21.toByte(),
            0x30.toByte()
        ) // quad area
        private val TXT_UNDERLINE_OFF = byteArrayOf(
            0x1B.toByte(),
            0x2D.toByte(),
            0x00.toByte()
        ) // underline off
        private val TXT_UNDERLINE_ON = byteArrayOf(
            0x1B.toByte(),
            0x2D.toByte(),
            0x01.toByte()
        ) // underline 1-dot on
        private val TXT_UNDERLINE2_ON = byteArrayOf(
            0x1B.toByte(),
            0x2D.toByte(),
            0x02.toByte()
        ) // underline 2-dot on
        private val TXT_BOLD_OFF = byteArrayOf(
            0x1B.toByte(),
            0x45.toByte(),
            0x00.toByte()
        ) // bold off
        private val TXT_BOLD_ON = byteArrayOf(
            0x1B.toByte(),
            0x45.toByte(),
            0x01.toByte()
        ) // bold on
        private val TXT_FONT_A = byteArrayOf(
            0x1B.toByte(),
            0x4D.toByte(),
            0x48.toByte()
        ) // font A
        private val TXT_FONT_B = byteArrayOf(
            0x1B.toByte(),
            0x4D.toByte(),
            0x01.toByte()
        ) // font B
        private val TXT_ALIGN_LT = byteArrayOf(
            0x1B.toByte(),
            0x61.toByte(),
            0x00.toByte()
        ) // left align
        private val TXT_ALIGN_CT = byteArrayOf(
            0x1B.toByte(),
            0x61.toByte(),
            0x01.toByte()
        ) // center align
        private val TXT_ALIGN_RT = byteArrayOf(
            0x1B.toByte(),
            0x61.toByte(),
            0x02.toByte()
        ) // right align
        private val PAPER_CUT = byteArrayOf(
            0x0.toByte(),
            0x1D.toByte(),
            0x56.toByte(),
            0x01.toByte(),
            0x0.toByte()
        )
        private val NEW_LINE = "\n".toByteArray(CHARSET)
    }

    init {

        // The launcher must be registered while the activity is being created, before it reaches
        // STARTED, so this handler has to be constructed then; findBluetooth later launches it to
        // show the system enable-Bluetooth prompt.
        bluetoothRequestLauncher = activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_CANCELED) {
                // Only a cancelled prompt is handled: the reminder dialog's OK just dismisses it,
                // while CANCEL also shows a toast; an accepted prompt does nothing here.
                activity.runOnUiThread {
                    DialogGeneric(
                        "Bluetooth",
                        "Please turn on Bluetooth to connect to the printer.",
                        "OK",
                        { dialog: DialogInterface, _: Int ->
                            dialog.dismiss()
                        },
                        "CANCEL",
                        { dialog: DialogInterface, _: Int ->
                            dialog.dismiss()
                            handlerAlert.setToast("Bluetooth is not turned on.")
                        }
                    ).show(activity.fm,"Dialog Generic")
                }
            }
        }

    }

    /**
     * Finds the bonded device whose alias or name equals the "printer" preference and stores it
     * along with the adapter. If the permission is missing it only requests it, with request code
     * 10, and returns without searching, so the caller must call again once the user grants it.
     */
    @Throws(Exception::class)
    fun findBluetooth() {
        try {
            val listPermission = arrayListOf<String>()
            // From API 31 (S) the legacy BLUETOOTH permission is replaced by BLUETOOTH_CONNECT,
            // which bondedDevices and device names need there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                listPermission.add(android.Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                listPermission.add(android.Manifest.permission.BLUETOOTH)
            }
            if (!handlerPermission.checkPermissions(listPermission)){
                handlerPermission.grantPermissions(listPermission, 10)
            } else {
                bluetoothManager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                    ?: run {
                        activity.runOnUiThread {
                            handlerAlert.setToast("Bluetooth Manager NULL")
                        }
                        throw Exception("Bluetooth Manager NULL")
                    }
                bluetoothAdapter = bluetoothManager!!.adapter
                // The enable prompt is launched asynchronously; the loop below still runs at once
                // against the adapter in its current state.
                if (!bluetoothAdapter!!.isEnabled) {
                    val enableBluetooth = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    bluetoothRequestLauncher.launch(enableBluetooth)
                }
                // Every bonded device is checked without breaking, so when several match, the last
                // one in iteration order wins; when none match, bluetoothDevice keeps whatever it
                // held before.
                for (device in bluetoothAdapter!!.bondedDevices) {
                    // From API 30 (R) the alias is compared when it is non-null and the name
                    // otherwise; older versions compare the name only.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        when {
                            device.alias != null -> {
                                if (device.alias == activity.getFromPreference("printer")) {
                                    bluetoothDevice = device
                                    Log.d("Bluetooth", "Device: " + bluetoothDevice!!.name)
                                }
                            }
                            else -> {
                                if (device.name == activity.getFromPreference("printer")) {
                                    bluetoothDevice = device
                                    Log.d("Bluetooth", "Device: " + bluetoothDevice!!.name)
                                }
                            }
                        }
                    } else {
                        if (device.name == activity.getFromPreference("printer")) {
                            bluetoothDevice = device
                            Log.d("Bluetooth", "Device: " + bluetoothDevice!!.name)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any cause is logged and toasted, then replaced, so callers only ever see the message
            // "Find Bluetooth Error".
            e.printStackTrace()
            activity.runOnUiThread {
                handlerAlert.setToast("Find Bluetooth Error")
            }
            throw Exception("Find Bluetooth Error")
        }
    }

    /**
     * Connects to bluetoothDevice in up to two attempts: first a socket for the serial port
     * service record, then, if connect throws IOException, a socket on RFCOMM channel 1. The first
     * attempt that connects sets outputStream. When both fail the message is "Could not connect to
     * bluetooth device"; any other failure, such as no device having been found, becomes "Open
     * Bluetooth Error".
     */
    @Throws(Exception::class)
    private fun openBluetooth() {
        try {
            Log.d("Bluetooth", "Trying Connection") //Standard SerialPortService ID
            val uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
            bluetoothSocket = null
            bluetoothSocket = bluetoothDevice!!.createRfcommSocketToServiceRecord(uuid)
            try {
                bluetoothSocket!!.connect()
                outputStream = bluetoothSocket!!.outputStream
                Log.d("Bluetooth", "Device Connected")
            } catch (e: IOException) {
                e.printStackTrace()
                try {
                    Log.d("Bluetooth", "Fallback")
                    // createRfcommSocket is not in the public BluetoothDevice API, so it is looked
                    // up by reflection; the argument 1 passed below is the RFCOMM channel.
                    val createRfcommSocketMethod = bluetoothDevice!!.javaClass.getMethod(
                        "createRfcommSocket",
                        Int::class.javaPrimitiveType
                    )
                    bluetoothSocket = createRfcommSocketMethod.invoke(bluetoothDevice, 1) as BluetoothSocket
                    bluetoothSocket!!.connect()
                    outputStream = bluetoothSocket!!.outputStream
                    Log.d("Bluetooth", "Connection Established")
                    Log.d("Bluetooth", "Device Socket Established")
                } catch (e2: Exception) {
                    e.printStackTrace()
                    activity.runOnUiThread {
                        handlerAlert.setToast("Could not connect to bluetooth device")
                    }
                    throw Exception("Could not connect to bluetooth device")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // The message picks the path: the connect failure has already shown its own toast, so
            // it is rethrown unchanged. Any other exception, including a NullPointerException from
            // a null bluetoothDevice, gets its own toast and message.
            when(e.message) {
                "Could not connect to bluetooth device" -> {
                    throw e
                }
                else -> {
                    activity.runOnUiThread {
                        handlerAlert.setToast("Open Bluetooth Error")
                    }
                    throw Exception("Open Bluetooth Error")
                }
            }
        }
    }

    /**
     * Closes the stream before the socket. Both fields keep their references afterwards, so a
     * later isConnected check reads false and triggers a reconnect. If closing fails, "Close
     * Bluetooth Error" is thrown, and inside a caller's catch block it replaces the exception
     * being handled.
     */
    @Throws(Exception::class)
    private fun closeBluetooth() {
        try {
            if (outputStream != null) {
                outputStream!!.close()
            }
            if (bluetoothSocket != null) {
                bluetoothSocket!!.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()

            activity.runOnUiThread {
                handlerAlert.setToast("Close Bluetooth Error")
            }

            throw Exception("Close Bluetooth Error")
        }
    }

    /**
     * Entry point for printing a receipt. With an adapter but no matched device it only opens the
     * printer picker and prints nothing. A connected socket is reused; otherwise the old socket is
     * closed and a new one opened before printReceipt runs. On any failure the connection is
     * closed and the exception rethrown.
     */
    @Throws(Exception::class)
    fun initPrintReceipt(receipt: Receipt, customer: Customer) {
        try {

            // The picker only appears after findBluetooth has set the adapter. If findBluetooth
            // never ran, both fields are null and the flow falls through to openBluetooth, which
            // fails with "Open Bluetooth Error".
            if (bluetoothDevice == null && bluetoothAdapter != null) {
                activity.runOnUiThread {
                    DialogPrinter(bluetoothAdapter!!)
                        .show(activity.fm, "Dialog Printer")
                }
            } else {
                if (bluetoothSocket != null) {
                    // A socket is reused only while isConnected is true; one closed by
                    // closeBluetooth reports false and goes through close and reopen.
                    if (bluetoothSocket!!.isConnected) {
                        Log.d("Bluetooth", "Connected")
                        printReceipt(receipt, customer)
                    } else {
                        if (bluetoothSocket == null) {
                            openBluetooth()
                            printReceipt(receipt, customer)
                        } else {
                            Log.d("Bluetooth", "Reconnect")
                            closeBluetooth()
                            openBluetooth()
                            printReceipt(receipt, customer)
                        }
                    }
                } else {
                    // With no socket yet, the first print opens a connection directly.
                    if (bluetoothSocket == null) {
                        openBluetooth()
                        printReceipt(receipt, customer)
                    } else {
                        Log.d("Bluetooth", "Reconnect")
                        closeBluetooth()
                        openBluetooth()
                        printReceipt(receipt, customer)
                    }

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            closeBluetooth()
            throw e
        }
    }

    /**
     * Builds the receipt as a list of byte arrays and writes nothing until the whole list is
     * built, so a layout error sends nothing to the printer. Column widths come from string
     * resources chosen by the "paper_size" preference; any value other than "58MM" uses the 80mm
     * set.
     */
    @Throws(Exception::class)
    private fun printReceipt(receipt: Receipt, customer: Customer) {
        var msg = ""
        val list: ArrayList<ByteArray>
        val divider: ByteArray
        val maxChar: Int // how many characters in one row
        val padTwo: Int // half of the row width
        var paddingTwoCol = arrayListOf<Int>()
        var paddingThreeCol = arrayListOf<Int>()
        // Resource values are parsed with toInt outside the try, so a non-numeric resource throws
        // NumberFormatException straight to initPrintReceipt, whose catch then closes the
        // connection.
        if (activity.getFromPreference("paper_size") == "58MM") {
            divider = activity.getString(R.string.divider_58)
                .toByteArray(CHARSET)
            maxChar = activity.getString(R.string.char_count_58).toInt()

            paddingTwoCol.add(activity.getString(R.string.col_2_1_58).toInt())
            paddingTwoCol.add(activity.getString(R.string.col_2_2_58).toInt())

            paddingThreeCol.add(activity.getString(R.string.col_3_1_58).toInt())
            paddingThreeCol.add(activity.getString(R.string.col_3_2_58).toInt())
            paddingThreeCol.add(activity.getString(R.string.col_3_3_58).toInt())

        } else { // paper size 80mm
            divider = activity.getString(R.string.divider_80)
                .toByteArray(CHARSET)
            maxChar = activity.getString(R.string.char_count_80).toInt()

            paddingTwoCol.add(activity.getString(R.string.col_2_1_80).toInt())
            paddingTwoCol.add(activity.getString(R.string.col_2_2_80).toInt())

            paddingThreeCol.add(activity.getString(R.string.col_3_1_80).toInt())
            paddingThreeCol.add(activity.getString(R.string.col_3_2_80).toInt())
            paddingThreeCol.add(activity.getString(R.string.col_3_3_80).toInt())

        }
        // Label/value rows split the row into equal halves. For example, a character count of 32
        // gives padTwo 16, so "Doc No." is padded to 16 characters and ": 123" fills the next 16;
        // integer division makes 33 also give 16.
        padTwo = maxChar / 2

        try {
            list = ArrayList()
            Log.d("Bluetooth", "Device Printing Started")
            val companyName = activity.getFromPreference("company_name")
            val companyAddress = activity.getFromPreference("company_address")

            list.add(TXT_ALIGN_CT)
            list.add(TXT_BOLD_ON)
            list.add(companyName.toByteArray(CHARSET))
            list.add(TXT_BOLD_OFF)
            list.add(NEW_LINE)
            list.add(TXT_ALIGN_LT)

            // The address is wrapped at the full row width and centred line by line; an empty
            // address skips the block and its trailing blank line.
            if (companyAddress != "") {
                val addressArray = wrapStringUnicodeV2(companyAddress, maxChar)
                list.add(TXT_ALIGN_CT)
                for (line in addressArray) {
                    list.add(line.toByteArray(CHARSET))
                    list.add(NEW_LINE)
                }
                list.add(TXT_ALIGN_LT)
                list.add(NEW_LINE)
            }
            list.add(TXT_ALIGN_CT)
            // The title prints enlarged and bold; TXT_NORMAL and TXT_BOLD_OFF afterwards reset
            // both, so the customer name and the rows below print at normal size.
            list.add(TXT_4SQUARE)
            list.add(TXT_BOLD_ON)
            list.add(DocumentType.RECEIPT.displayName.toByteArray(CHARSET))
            list.add(NEW_LINE)
            list.add(NEW_LINE)

            list.add(TXT_NORMAL)
            list.add(TXT_BOLD_OFF)

            list.add(TXT_ALIGN_LT)

            list.add(TXT_BOLD_ON)
            list.add(customer.name.toByteArray(CHARSET))
            list.add(TXT_BOLD_OFF)
            list.add(NEW_LINE)
            list.add(NEW_LINE)

            list.add("Doc Date".padRight(padTwo).toByteArray(CHARSET))
            list.add((": " + receipt.date).padRight(padTwo).toByteArray(CHARSET))
            list.add(NEW_LINE)

            list.add("Doc No.".padRight(padTwo).toByteArray(CHARSET))
            list.add((": " + receipt.number).padRight(padTwo).toByteArray(CHARSET))
            list.add(NEW_LINE)

            // Reference and payment mode rows appear only when their values are non-empty, whereas
            // date and number are always printed.
            if (receipt.chequeNumber.isNotEmpty()) {
                list.add("Reference No.".padRight(padTwo).toByteArray(CHARSET))
                list.add((": " + receipt.chequeNumber).padRight(padTwo).toByteArray(CHARSET))
                list.add(NEW_LINE)
            }

            if (receipt.paymentMode.code.isNotEmpty()) {
                list.add("Payment Mode".padRight(padTwo).toByteArray(CHARSET))
                list.add((": " + receipt.paymentMode.code).padRight(padTwo).toByteArray(CHARSET))
                list.add(NEW_LINE)
            }

            list.add(divider)
            list.add(NEW_LINE)

            // The two resource widths set the table: descriptions are left-aligned in the first
            // column, and padLeft right-aligns amounts in the second.
            list.add("Description".padRight(paddingTwoCol[0]).toByteArray(CHARSET))
            list.add("Amount".padLeft(paddingTwoCol[1]).toByteArray(CHARSET))
            list.add(NEW_LINE)

            list.add(divider)
            list.add(NEW_LINE)

            for (i in receipt.documents.indices) {

                // Each description is wrapped to the first column's byte width, every wrapped line
                // is bolded and padded, and the amount is appended only to the last line. An empty
                // description still yields one empty line, so its amount is still printed.
                val descriptionArray =
                    wrapStringUnicodeV2(
                        receipt.documents[i].description,
                        paddingTwoCol[0]
                    )
                for ((counter, line) in descriptionArray.withIndex()) {
                    list.add(TXT_BOLD_ON)
                    list.add(
                        line.padRight(paddingTwoCol[0])
                            .toByteArray(CHARSET)
                    )
                    list.add(TXT_BOLD_OFF)
                    if (counter == descriptionArray.size - 1){
                        list.add(
                            receipt.documents[i].clearedAmount
                                .padLeft(paddingTwoCol[1])
                                .toByteArray(CHARSET)
                        )
                    }
                    list.add(NEW_LINE) // newline to bump to next line
                }
            }

            list.add(divider)
            list.add(NEW_LINE)
            // The total row uses double height and bold; both are reset before the newline so the
            // footer prints normally.
            list.add(TXT_2HEIGHT)
            list.add(TXT_BOLD_ON)
            list.add("Total Amount".padRight(paddingTwoCol[0]).toByteArray(CHARSET))
            list.add(("RM" + receipt.totalAmount).padLeft(paddingTwoCol[1]).toByteArray(CHARSET))
            list.add(TXT_NORMAL)
            list.add(TXT_BOLD_OFF)
            list.add(NEW_LINE)
            list.add(NEW_LINE)


            // The footer shows the phone's local time at printing, formatted with the default
            // locale, not the receipt date.
            val calendar = Calendar.getInstance()
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val currentTimeStamp: String = dateFormat.format(calendar.time)

            list.add(TXT_ALIGN_CT)
            list.add("Printed on: ".toByteArray(CHARSET))
            list.add(currentTimeStamp.toByteArray(CHARSET))
            list.add(TXT_ALIGN_LT)
            list.add(NEW_LINE)

            // Five blank lines feed paper before the cut command is sent.
            for (i in 1 .. 5) {
                msg += "\n"
            }
            list.add(msg.toByteArray(CHARSET))

            list.add(PAPER_CUT)

            // Pieces are written in list order, so each style command affects only the text added
            // after it; flush pushes any buffered bytes out before the method returns.
            for (printLine in list) {
                outputStream!!.write(printLine)
            }
            outputStream!!.flush()
        } catch (e: Exception) {
            // The connection is closed, and a new Exception carrying only the message is thrown,
            // so the original exception type and stack trace do not reach the caller.
            e.printStackTrace()
            closeBluetooth()
            throw Exception(e.message)
        }
    }

    /**
     * Same connection flow as initPrintReceipt, ending in printDocument instead; the picker, reuse
     * and reconnect cases behave identically.
     */
    @Throws(Exception::class)
    fun initPrintDocument(document: Document, documentType: DocumentType) {
        try {

            if (bluetoothDevice == null && bluetoothAdapter != null) {
                activity.runOnUiThread {
                    DialogPrinter(bluetoothAdapter!!)
                        .show(activity.fm, "Dialog Printer")
                }
            } else {
                if (bluetoothSocket != null) {
                    if (bluetoothSocket!!.isConnected) {
                        Log.d("Bluetooth", "Connected")
                        printDocument(document, documentType)
                    } else {
                        if (bluetoothSocket == null) {
                            openBluetooth()
                            printDocument(document, documentType)
                        } else {
                            Log.d("Bluetooth", "Reconnect")
                            closeBluetooth()
                            openBluetooth()
                            printDocument(document, documentType)
                        }
                    }
                } else {
                    if (bluetoothSocket == null) {
                        openBluetooth()
                        printDocument(document, documentType)
                    } else {
                        Log.d("Bluetooth", "Reconnect")
                        closeBluetooth()
                        openBluetooth()
                        printDocument(document, documentType)
                    }

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            closeBluetooth()
            throw e
        }
    }

    /**
     * Lays out a generic document in this order: enlarged company name and document type title, an
     * optional company address, label/value rows for non-empty fields, the total, an optional
     * wrapped remark and a timestamp footer. It then writes the whole list at once. Paper width is
     * chosen as in printReceipt, but only the divider and character count are read.
     */
    @Throws(Exception::class)
    private fun printDocument(document: Document, documentType: DocumentType) {
        val divider: ByteArray
        val maxChar: Int // how many characters in one row
        val paddingHalf: Int // half of the row width
        if (activity.getFromPreference("paper_size") == "58MM") {
            divider = activity.getString(R.string.divider_58)
                .toByteArray(CHARSET)
            maxChar = activity.getString(R.string.char_count_58).toInt()
        } else {
            divider = activity.getString(R.string.divider_80)
                .toByteArray(CHARSET)
            maxChar = activity.getString(R.string.char_count_80).toInt()
        }
        paddingHalf = maxChar / 2

        val list = arrayListOf<ByteArray>()

        try {

            val companyName = activity.getFromPreference("company_name")
            val companyAddress = activity.getFromPreference("company_address")

            list.add(TXT_ALIGN_CT)
            list.add(TXT_4SQUARE)
            list.add(TXT_BOLD_ON)
            // enabled bold
            list.add(wrapStringUnicodeV2(companyName, paddingHalf).joinToString("\n").toByteArray(CHARSET))
            list.add(TXT_BOLD_OFF)
            //disabled bold
            list.add(NEW_LINE)
            list.add(TXT_ALIGN_LT)

            list.add(NEW_LINE)

            if (companyAddress.isNotEmpty()){
                list.add(TXT_ALIGN_CT)
                list.add(TXT_NORMAL)
                val addressArray = wrapStringUnicodeV2(companyAddress, maxChar)

                for (line in addressArray) {
                    list.add(line.toByteArray(CHARSET))
                    list.add(NEW_LINE)
                }
                list.add(TXT_NORMAL)
                list.add(NEW_LINE)
            }

            list.add(TXT_ALIGN_CT)
            list.add(TXT_4SQUARE)
            list.add(TXT_BOLD_ON)
            // The document type title is wrapped the same way, one line per row.
            val textArray = wrapStringUnicodeV2(documentType.displayName, paddingHalf)
            for (line in textArray){
                list.add(line.toByteArray(CHARSET))
                list.add(NEW_LINE)
            }
            list.add(TXT_NORMAL)
            list.add(TXT_BOLD_OFF)
            list.add(NEW_LINE)

            // Adds a "label: value" row, skipped when the value is empty
            fun addInfo(label: String, value: String) {
                if (value.isEmpty()) return
                // Label and value each take half the row. Values are padded but never wrapped, so
                // a value longer than paddingHalf runs past its half, since padRight never
                // truncates.
                list.add("$label:".padRight(paddingHalf).toByteArray(CHARSET))
                list.add(value.padRight(paddingHalf).toByteArray(CHARSET))
                list.add(NEW_LINE)
            }

            addInfo("Document No", document.number)
            addInfo("Date", document.date)
            addInfo("Received From", document.receivedFrom)
            addInfo("Received By", document.receivedBy)
            addInfo("Payment Mode", document.payBy)
            addInfo("Cheque No", document.chequeNo)
            addInfo("Status", document.status)

            list.add(divider)
            list.add(NEW_LINE)
            list.add(TXT_2HEIGHT)
            list.add(TXT_BOLD_ON)
            list.add("Total Amount".padRight(paddingHalf).toByteArray(CHARSET))
            // The document total is right-aligned in the second half with a space after "RM",
            // unlike the receipt total.
            list.add(("RM ${document.totalAmount}").padLeft(paddingHalf).toByteArray(CHARSET))
            list.add(TXT_BOLD_OFF)
            list.add(TXT_NORMAL)
            list.add(NEW_LINE)

            list.add(divider)
            list.add(NEW_LINE)

            // The remark heading and its lines, wrapped at full row width, appear only when the
            // remark is non-empty.
            if (document.remark.isNotEmpty()) {
                list.add("Remark:".toByteArray(CHARSET))
                list.add(NEW_LINE)
                val remarkArray = wrapStringUnicodeV2(document.remark, maxChar)
                for (line in remarkArray) {
                    list.add(line.toByteArray(CHARSET))
                    list.add(NEW_LINE)
                }
                list.add(NEW_LINE)
            }

            list.add(divider)
            list.add(NEW_LINE)

            // Uses the current Date with the same format and default locale as the receipt footer.
            val currentTimeStamp: String =
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            list.add(TXT_ALIGN_CT)
            list.add("Printed on: $currentTimeStamp".toByteArray(CHARSET))
            list.add(TXT_ALIGN_LT)
            list.add(NEW_LINE)

            list.add("\n\n\n\n\n".toByteArray(CHARSET))
            list.add(PAPER_CUT)

            for (item in list) {
                outputStream!!.write(item)
            }

            outputStream!!.flush()
        } catch (e: Exception) {
            e.printStackTrace()
            closeBluetooth()
            throw Exception(e.message)
        }
    }

    private fun magnify(dx: Int, dy: Int): ByteArray {
        return byteArrayOf(0x1D, 0x21, ((dx - 1) * 16 + (dy - 1)).toByte())
    }

    /**
     * Left-justifies to at least n characters with String.format and returns longer strings whole,
     * never cut. For example, "Doc No.".padRight(10) gives "Doc No." plus three spaces. The width
     * counts characters, not encoded bytes.
     */
    private fun String.padRight(n: Int): String {
        return String.format("%1\$-${n}s", this)
    }

    /**
     * Right-justifies to at least n characters; for example, "RM12.50".padLeft(10) gives three
     * spaces followed by "RM12.50".
     */
    private fun String.padLeft(n: Int): String {
        return String.format("%1\$${n}s", this)
    }

    private fun wrapStringUnicode(
        source: String,
        deliminator: String,
        length: Int,
    ): String {
        var result = ""
        var rowStr = ""

        for (ch in source.toCharArray()) {
            var rowStrLength = 0
            try {
                rowStrLength = (rowStr + ch).toByteArray(charset = CHARSET).size
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            if (rowStrLength + 1 > length) {
                result += deliminator + ch
                rowStr = ""
            } else {
                result += ch
                rowStr += ch
            }
        }
        return result
    }

    // Splits text on spaces into rows no wider than width bytes; embedded newlines start new rows
    private fun wrapStringUnicodeV2(text: String, width: Int): ArrayList<String> {
        val newText = arrayListOf<String>()
        val wordArray = text.split(" ")
        var currentIndex = 0
        for (word in wordArray) {
            // The first word is added without any width check, so the result is never empty: an
            // empty text yields a single empty string.
            if (newText.isEmpty()) {
                newText.add("$word ")
            } else {

                val currentString = newText[currentIndex]
                // For a word containing newlines, each piece but the last is appended and then
                // ends its row, and the last piece starts the next row. For example, "x\ny"
                // appends "x" to the current row and puts "y" on a fresh row.
                if (word.contains("\n")) {
                    val newLineArray = word.split("\n")
                    for ((i, w) in newLineArray.withIndex()) {
                        if (i == newLineArray.size - 1) {
                            newText[currentIndex] = "${newText[currentIndex]}$w "
                        } else {
                            if (currentString.toByteArray(CHARSET).size + w.toByteArray(CHARSET).size > width) {
                                currentIndex++
                                newText.add("")
                                newText[currentIndex] = "${newText[currentIndex]}$w "
                                currentIndex++
                                newText.add("")
                            } else {
                                newText[currentIndex] = "${newText[currentIndex]}$w "
                                currentIndex++
                                newText.add("")
                            }
                        }
                    }

                    continue
                }

                if (currentString.toByteArray(CHARSET).size + word.toByteArray(CHARSET).size > width) {
                    currentIndex++
                    newText.add("")
                }
                newText[currentIndex] = "${newText[currentIndex]}$word "
            }

        }
        // Trimming removes the trailing space added after each word and any leading space; extra
        // spaces from repeated blanks inside a row stay.
        newText.replaceAll {
            it.trim()
        }
        return newText
    }
}
