/*
 * Shows and edits the header fields of a temporary receipt, working on the Document taken from the
 * hosting ActivityDocument. onCreateView binds the views, fills them from the Document and
 * disables them all when the document already has a number. Payment modes are read from
 * HandlerSQLite on an IO coroutine and handed to the dropdown on the main thread. The public
 * methods use fields that are only set in onCreateView, so calling them before the view exists
 * throws UninitializedPropertyAccessException. validateInputs only marks fields, and saveDocument
 * copies the field text back into the Document.
 */
package com.rentanor.modules.temp_receipt.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.rentanor.R
import com.rentanor.handlers.HandlerSQLite
import com.rentanor.main.fragments.BaseFragment
import com.rentanor.modules.temp_receipt.activities.ActivityDocument
import com.rentanor.profiles.Document
import com.rentanor.views.MaterialDropdown
import com.rentanor.views.MaterialEditText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FragmentInfo : BaseFragment() {

    private lateinit var sharedViewModel: SharedViewModel
    lateinit var handlerSQLite: HandlerSQLite
    /**
     * Pattern gives a four-digit year, two-digit month and two-digit day, and is used only to fill
     * a missing date.
     */
    private lateinit var sdf: SimpleDateFormat

    private lateinit var documentNumberText: MaterialEditText
    private lateinit var documentDateText: MaterialEditText
    private lateinit var receivedFromText: MaterialEditText
    private lateinit var receivedByText: MaterialEditText
    private lateinit var remarkText: MaterialEditText
    internal lateinit var payByText: MaterialDropdown
    private lateinit var chequeNoText: MaterialEditText
    private lateinit var totalAmountText: MaterialEditText

    internal lateinit var document: Document
    private lateinit var parentActivity: ActivityDocument

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        // The view is inflated with a null parent, so the container's layout parameters are not
        // applied to the root.
        val view: View = inflater.inflate(R.layout.fragment_info_temp_receipt, null)

        // init view
        documentNumberText = view.findViewById(R.id.document_number)

        documentDateText = view.findViewById(R.id.document_date)
        receivedFromText = view.findViewById(R.id.received_from)
        receivedByText = view.findViewById(R.id.received_by)
        remarkText = view.findViewById(R.id.remark)
        payByText = view.findViewById(R.id.pay_by)
        chequeNoText = view.findViewById(R.id.cheque_number)
        totalAmountText = view.findViewById(R.id.total_amount)

        // init variables
        sharedViewModel = ViewModelProvider(requireActivity()).get(SharedViewModel::class.java)
        // Throws ClassCastException if the host activity is not an ActivityDocument.
        parentActivity = activity as ActivityDocument
        document = parentActivity.document
        handlerSQLite = HandlerSQLite.getInstance(ctx)
        sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        // Show existing number and lock all fields
        if (!document.number.isEmpty()) {
            documentNumberText.setText(document.number)
            documentNumberText.visibility = android.view.View.VISIBLE
            documentNumberText.setEnable(false)
            documentDateText.setEnable(false)
            receivedFromText.setEnable(false)
            receivedByText.setEnable(false)
            remarkText.setEnable(false)
            payByText.setEnable(false)
            chequeNoText.setEnable(false)
            totalAmountText.setEnable(false)
        }

        // load data
        if (!document.date.isEmpty()) documentDateText.setText(document.date)
        else {
            val today = sdf.format(Calendar.getInstance().time)
            documentDateText.setText(today)

        }
        receivedFromText.setText(document.receivedFrom)
        receivedByText.setText(document.receivedBy)
        remarkText.setText(document.remark)
        payByText.setText(document.payBy)
        chequeNoText.setText(document.chequeNo)
        totalAmountText.setText(document.totalAmount)

        // load payment modes from database (paybyText)
        loadPaymentModes()

        return view

    }

    /**
     * documentNumberText is left out, so the number stays locked whatever isEdit is.
     */
    fun setEdit(isEdit: Boolean) {
        documentDateText.setEnable(isEdit)
        receivedFromText.setEnable(isEdit)
        receivedByText.setEnable(isEdit)
        remarkText.setEnable(isEdit)
        payByText.setEnable(isEdit)
        chequeNoText.setEnable(isEdit)
        totalAmountText.setEnable(isEdit)
    }

    /**
     * Update the shown document number from the document
     */
    fun updateDocumentNumber() {
        documentNumberText.setText(document.number)
        documentNumberText.visibility = android.view.View.VISIBLE
        documentNumberText.setEnable(false) //locked once shown
    }

    /**
     * Validate inputs before saving
     * Returns true if all validations pass
     */
    fun validateInputs(): Boolean {
        // Every check runs instead of returning early, so all empty fields get their error markers
        // in one pass and only one toast appears.
        var isValid = true

        // Validate document date
        if (documentDateText.getText().isEmpty()) {
            documentDateText.setError("Please select a document date")
            isValid = false
        }

        // Validate received from
        if (receivedFromText.getText().isEmpty()) {
            receivedFromText.setError("Please indicate received from who")
            isValid = false
        }

        // Validate received by
        if (receivedByText.getText().isEmpty()) {
            receivedByText.setError("Please indicate received by who")
            isValid = false
        }

        // Validate payment method
        if (payByText.getText().isEmpty()) {
            payByText.setError("Please indicate payment method")
            isValid = false
        }

        // Validate cheque number, needed only for a cheque payment
        if (payByText.getText() == "Cheque" && chequeNoText.getText().isEmpty()) {
            chequeNoText.setError("Please input cheque number")
            isValid = false
        }

        // Validate total amount
        if (totalAmountText.getText().isEmpty()) {
            totalAmountText.setError("Please input total amount")
            isValid = false
        }


        if (!isValid) {
            handlerAlert.setToast("Please enter all required fields")
        }

        return isValid
    }

    /**
     * Save document
     */
    fun saveDocument() {
        // we update the document object with current input values
        document.number = documentNumberText.getText()

        document.date = documentDateText.getText()
        document.receivedFrom = receivedFromText.getText()
        document.receivedBy = receivedByText.getText()
        document.remark = remarkText.getText()
        document.payBy = payByText.getText()
        document.chequeNo = chequeNoText.getText()
        document.totalAmount = totalAmountText.getText()

    }

    /**
     * Load payment modes (paybyText) from paymentModes table
     */
    private fun loadPaymentModes() {
        // The query runs off the main thread, and the dropdown is only touched inside the Main
        // context; lifecycleScope cancels the job when the fragment is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            val paymentModes = handlerSQLite.getAllPaymentModes()

            // Convert the PaymentMode objects to names for the dropdown
            val paymentModeNames = ArrayList(paymentModes.map { it.name })

            withContext(Dispatchers.Main) {
                if (paymentModeNames.isNotEmpty())
                    payByText.setDropdownList(paymentModeNames)
                else
                    payByText.setDropdownList(arrayListOf("No payment modes available"))

                // If there's an existing payment mode, try to find and set it (for edit mode)
                if (document.payBy.isNotEmpty()) {
                    // Preselects the stored mode, if the dropdown can match it, for a document
                    // being edited.
                    payByText.setDefaultSelection(document.payBy)
                }

                // Store selected payment mode, once selected, payBy is updated
                payByText.setOnItemClickListener { parent, view, position, id ->
                    document.payBy = paymentModeNames.getOrNull(position) ?: ""
                }
            }
        }
    }

    companion object {
        /**
         * Tag string for this fragment; its use is not shown in this class.
         */
        const val TAG = "Information"
    }

}
