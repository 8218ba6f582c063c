/*
 * Shows and edits the header of a cash-bill document: its number, date, reference, remark,
 * customer and payment mode. onCreateView binds the views, loads payment modes from SQLite into a
 * map keyed by name, and fills the fields from the document held by the parent ActivityDocument.
 * If that document already has a number, the fields are locked. The activity then calls the public
 * methods: setEdit toggles editing, populateCustomer fills in a chosen customer, validateInputs
 * checks required fields, and saveDocument writes the fields back into the shared document object.
 * All of these use views and the map set in onCreateView, so they must only run after the view is
 * created.
 */
package com.rentanor.modules.cash_bill.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.card.MaterialCardView
import com.rentanor.R
import com.rentanor.main.fragments.BaseFragment
import com.rentanor.modules.cash_bill.activities.ActivityDocument
import com.rentanor.profiles.Customer
import com.rentanor.profiles.Document
import com.rentanor.profiles.PaymentMode
import com.rentanor.views.MaterialDropdown
import com.rentanor.views.MaterialEditText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.Locale

/**
 * The optional customer is copied into the customer fields once the view is built.
 */
class FragmentInfo(private val customer : Customer?) : BaseFragment() {

    companion object {
        const val TAG: String = "Information"
    }

    private lateinit var documentNumberText: MaterialEditText
    private lateinit var documentDateText: MaterialEditText
    private lateinit var referenceNumberText: MaterialEditText
    private lateinit var remarkText: MaterialEditText

    private lateinit var customerCodeText: MaterialEditText
    private lateinit var customerSearchButton: MaterialCardView
    private lateinit var customerNameText: MaterialEditText
    private lateinit var customerAddressText: MaterialEditText

    private lateinit var paymentModeText: MaterialDropdown
    /**
     * Maps a payment mode name to its row, in SQLite row order, and also feeds the dropdown list.
     * If two rows share a name, the later row replaces the earlier one.
     */
    private lateinit var paymentModeMap: LinkedHashMap<String, PaymentMode>

    private lateinit var parentActivity: ActivityDocument
    private lateinit var document: Document
    private lateinit var sdf: SimpleDateFormat

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_info_cash_bill, null)

        documentNumberText = view.findViewById(R.id.document_number)
        documentDateText = view.findViewById(R.id.document_date)
        referenceNumberText = view.findViewById(R.id.reference_number)
        remarkText = view.findViewById(R.id.remark)
        customerCodeText = view.findViewById(R.id.customer_code)
        customerSearchButton = view.findViewById(R.id.customer_search_button)
        customerNameText = view.findViewById(R.id.customer_name)
        customerAddressText = view.findViewById(R.id.customer_address)
        paymentModeText = view.findViewById(R.id.payment_mode)
        paymentModeMap = LinkedHashMap()

        // The cast throws if this fragment is hosted by any activity other than ActivityDocument.
        parentActivity = activity as ActivityDocument
        document = parentActivity.document
        // Gives a four-digit year and two-digit month and day, used only for the default date.
        sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        val paymentModeList = handlerSQlite.getAllData("payment_mode").map {
            PaymentMode().populateFromSQLite(handlerSQlite, it)
        }

        paymentModeList.forEach {
            paymentModeMap[it.name] = it
        }

        paymentModeText.setDropdownList(ArrayList(paymentModeMap.keys))

        customerSearchButton.setOnClickListener {
            parentActivity.searchCustomer()
            view.clearFocus()
        }

        // This runs before the lock check, so for an already numbered document the preset customer
        // is shown read-only.
        customer?.let {
            populateCustomer(it)
        }

        // A non-empty number marks a saved document: every input is disabled and customer search
        // is hidden.
        if (document.number.length > 0) {
            documentNumberText.setText(document.number)
            documentNumberText.visibility = View.VISIBLE

            documentNumberText.setEnable(false)
            documentDateText.setEnable(false)
            referenceNumberText.setEnable(false)
            remarkText.setEnable(false)
            customerCodeText.setEnable(false)
            customerNameText.setEnable(false)
            customerAddressText.setEnable(false)
            paymentModeText.setEnable(false)

            customerSearchButton.visibility = View.GONE
        }


        // A new document with no date gets today's date, so the date check in validateInputs
        // passes by default.
        if (document.date.length > 0) {
            documentDateText.setText(document.date)
        }
        else {
            sdf.format(Calendar.getInstance().time).apply {
                documentDateText.setText(this)
            }
        }

        referenceNumberText.setText(document.referenceNumber)
        remarkText.setText(document.remark)
        // The dropdown holds the mode's name, which saveDocument later looks up in paymentModeMap.
        paymentModeText.setText(document.paymentMode.name)


        return view
    }


    /**
     * The document number field is never changed here, so it stays disabled once shown.
     */
    fun setEdit(isEdit: Boolean) {
        documentDateText.setEnable(isEdit)
        referenceNumberText.setEnable(isEdit)
        remarkText.setEnable(isEdit)
        customerCodeText.setEnable(isEdit)
        customerNameText.setEnable(isEdit)
        customerAddressText.setEnable(isEdit)
        paymentModeText.setEnable(isEdit)

        customerSearchButton.visibility = if (isEdit) View.VISIBLE else View.GONE
    }

    fun populateCustomer(customer: Customer) {
        customerCodeText.setText(customer.code)
        customerNameText.setText(customer.name)
        customerAddressText.setText(customer.address)

        customerCodeText.clearFocus()
        // Clears any errors validateInputs left on these fields now that they hold a customer.
        customerCodeText.setError("")
        customerNameText.setError("")
        customerAddressText.setError("")
    }

    /**
     * Meant to run after the activity has given the shared document its number.
     */
    fun updateDocumentNumber() {
        documentNumberText.setText(document.number)
        documentNumberText.visibility = View.VISIBLE

        documentNumberText.setEnable(false)
    }

    /**
     * Checks every required field instead of stopping at the first failure, so each empty field
     * shows its own error but only one toast appears. Reference, remark and address are optional.
     */
    fun validateInputs(): Boolean {
        var isValid = true

        if (documentDateText.text.length == 0) {
            documentDateText.setError("Please select a document date")
            isValid = false
        }
        if (customerCodeText.text.length == 0) {
            customerCodeText.setError("Please select customer code")
            isValid = false
        }
        if (customerNameText.text.length == 0) {
            customerNameText.setError("Please enter customer name")
            isValid = false
        }

        if (paymentModeText.text.length == 0) {
            paymentModeText.setError("Please enter payment mode")
            isValid = false
        }

        if (!isValid) {
            handlerAlert.setToast("Please enter all required fields")
        }

        return isValid
    }

    fun saveDocument() {
        document.number = documentNumberText.text
        document.date = documentDateText.text
        document.referenceNumber = referenceNumberText.text
        document.remark = remarkText.text

        document.customer.code = customerCodeText.text
        document.customer.name = customerNameText.text
        document.customer.address = customerAddressText.text

        // The !! throws if the dropdown text matches no name in the map, for example when it is
        // empty because validateInputs was not called first.
        document.paymentMode = paymentModeMap[paymentModeText.text]!!
    }
}
