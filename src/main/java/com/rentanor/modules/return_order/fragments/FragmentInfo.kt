/*
 * Shows and edits the header of a return-order document: document number, date, reference, billing
 * mode, remark, customer and delivery site. onCreateView reads the shared Document from the
 * hosting ActivityDocument, fills the fields and locks them when the document already has a
 * number. The activity later pushes search results in through populateCustomer and populateSite,
 * checks the form with validateInputs and copies the field text back into the same Document with
 * saveDocument. Every other method uses the lateinit views, so none of them may be called before
 * onCreateView has run.
 */
package com.rentanor.modules.return_order.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.rentanor.R
import com.rentanor.main.fragments.BaseFragment
import com.rentanor.modules.return_order.activities.ActivityDocument
import com.rentanor.profiles.Customer
import com.rentanor.profiles.Document
import com.rentanor.profiles.PriceGroup
import com.rentanor.profiles.Route
import com.rentanor.profiles.Site
import com.rentanor.views.MaterialDropdown
import com.rentanor.views.MaterialEditText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.Locale

/**
 * The customer passed in is applied once in onCreateView; a null customer leaves the customer
 * fields at whatever the layout shows.
 */
class FragmentInfo(private val customer: Customer?) : BaseFragment() {

    /**
     * Formats only the default document date, as a four-digit year, two-digit month and two-digit
     * day joined by dashes, in the device locale.
     */
    private lateinit var sdf: SimpleDateFormat

    private lateinit var documentNumberText: MaterialEditText
    private lateinit var documentDateText: MaterialEditText
    private lateinit var referenceNumberText: MaterialEditText
    private lateinit var billingModeText: MaterialDropdown
    private lateinit var remarkText: MaterialEditText

    private lateinit var customerCodeText: MaterialEditText
    private lateinit var customerNameText: MaterialEditText
    private lateinit var customerAddressText: MaterialEditText
    private lateinit var telephoneText: MaterialEditText
    private lateinit var mobilePhoneText: MaterialEditText
    private lateinit var deliverySiteCodeText: MaterialEditText
    private lateinit var deliverySiteNameText: MaterialEditText
    private lateinit var deliverySiteAddressText: MaterialEditText

    private lateinit var priceGroupMap: LinkedHashMap<String, PriceGroup>
    private lateinit var routeMap: LinkedHashMap<String, Route>

    /**
     * Set in onCreateView; searches and the customer check in the site click handler go through
     * it.
     */
    private lateinit var parentActivity: ActivityDocument
    /**
     * Refers to the activity's document object rather than a copy, so saveDocument writes straight
     * into the data the activity holds.
     */
    private lateinit var document: Document

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_info, null)

        // Initialize UI
        documentNumberText = view.findViewById(R.id.document_number)
        documentDateText = view.findViewById(R.id.document_date)
        referenceNumberText = view.findViewById(R.id.reference_number)
        remarkText = view.findViewById(R.id.remark)
        billingModeText = view.findViewById(R.id.billing_mode)

        customerCodeText = view.findViewById(R.id.customer_code)
        customerNameText = view.findViewById(R.id.customer_name)
        customerAddressText = view.findViewById(R.id.customer_address)
        telephoneText = view.findViewById(R.id.telephone)
        mobilePhoneText = view.findViewById(R.id.mobile_phone)
        deliverySiteCodeText = view.findViewById(R.id.delivery_code)
        deliverySiteNameText = view.findViewById(R.id.delivery_name)
        deliverySiteAddressText = view.findViewById(R.id.delivery_address)

        priceGroupMap = LinkedHashMap()
        routeMap = LinkedHashMap()

        // Initialize parameters
        parentActivity = activity as ActivityDocument
        document = parentActivity.document
        sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        // Initialize billing mode dropdown
        val billingModeList: MutableList<String> = ArrayList()
        // These two strings are the only choices the dropdown offers, and saveDocument stores the
        // chosen one as document.billingMode.
        billingModeList.add("SERVICE")
        billingModeList.add("GOODS")
        billingModeText.setDropdownList(billingModeList)

        customerCodeText.addOnClickListener {
            parentActivity.searchCustomer()
            view.clearFocus()
        }

        deliverySiteCodeText.addOnClickListener {
            // A site can only be searched once a customer is chosen; otherwise the error is shown
            // on the customer code field, plus a toast.
            if (parentActivity.selectedCustomer == null) {
                customerCodeText.setError("Please select customer code")
                handlerAlert.setToast("Please select customer code")
            } else {
                parentActivity.searchSite()
            }
            deliverySiteCodeText.clearFocus()
        }

        // Populate customer details
        if (customer != null) populateCustomer(customer)

        // Existing document: show its number and lock the fields
        if (document.number.isNotEmpty()) {
            documentNumberText.text = document.number
            documentNumberText.visibility = View.VISIBLE
            documentNumberText.setEnable(false)

            documentDateText.setEnable(false)
            referenceNumberText.setEnable(false)
            billingModeText.setEnable(false)
            remarkText.setEnable(false)

            customerCodeText.setEnable(false)
            customerNameText.setEnable(false)
            customerAddressText.setEnable(false)
            telephoneText.setEnable(false)
            mobilePhoneText.setEnable(false)
            deliverySiteCodeText.setEnable(false)
            deliverySiteNameText.setEnable(false)
            deliverySiteAddressText.setEnable(false)
        }

        // A new document with no date gets today's date, so the date check in validateInputs
        // normally passes without user input.
        if (document.date.isNotEmpty()) {
            documentDateText.text = document.date
        } else {
            val cal = Calendar.getInstance()
            val today = sdf.format(cal.time)
            documentDateText.text = today
        }
        referenceNumberText.text = document.referenceNumber
        billingModeText.text = document.billingMode
        remarkText.text = document.remark

        // A saved document shows its own phones and site; a new one keeps the customer's phones
        // and the site that populateCustomer cleared.
        if (document.number.isNotEmpty()) {
            // For a saved document these overwrite the phones and blank site fields left by
            // populateCustomer with the stored values.
            telephoneText.text = document.customer.telephone
            mobilePhoneText.text = document.customer.mobilePhone
            deliverySiteCodeText.text = document.site.code
            deliverySiteNameText.text = document.site.name
            deliverySiteAddressText.text = document.site.address
        }

        return view
    }

    //<editor-fold desc="OTHER FUNCTIONS">
    fun setEdit(isEdit: Boolean) {
        documentDateText.setEnable(isEdit)
        referenceNumberText.setEnable(isEdit)
        remarkText.setEnable(isEdit)

        customerCodeText.setEnable(isEdit)
        customerNameText.setEnable(isEdit)
        customerAddressText.setEnable(isEdit)
        telephoneText.setEnable(isEdit)
        mobilePhoneText.setEnable(isEdit)
        deliverySiteCodeText.setEnable(isEdit)
        deliverySiteNameText.setEnable(isEdit)
        deliverySiteAddressText.setEnable(isEdit)
    }

    /**
     * Fills the customer fields from a search result and empties the site fields, so
     * validateInputs fails until populateSite supplies a site again.
     */
    fun populateCustomer(customer: Customer) {
        customerCodeText.text = customer.code
        customerNameText.text = customer.name
        customerAddressText.text = customer.address
        telephoneText.text = customer.telephone
        mobilePhoneText.text = customer.mobilePhone
        deliverySiteCodeText.text = ""
        deliverySiteNameText.text = ""
        deliverySiteAddressText.text = ""

        customerCodeText.clearFocus()
        customerNameText.setError("")
        customerAddressText.setError("")
        telephoneText.setError("")
        mobilePhoneText.setError("")
        deliverySiteCodeText.setError("")
        deliverySiteNameText.setError("")
        deliverySiteAddressText.setError("")
    }

    /**
     * Fills only the three site fields; the customer fields are left as they are.
     */
    fun populateSite(site: Site) {
        deliverySiteCodeText.text = site.code
        deliverySiteNameText.text = site.name
        deliverySiteAddressText.text = site.address

        deliverySiteCodeText.clearFocus()
        deliverySiteCodeText.setError("")
        deliverySiteNameText.setError("")
        deliverySiteAddressText.setError("")
    }

    /**
     * Reads document.number at call time, so the caller must set it first; the field is then shown
     * and locked the same way onCreateView does it.
     */
    fun updateDocumentNumber() {
        documentNumberText.text = document.number
        documentNumberText.visibility = View.VISIBLE
        documentNumberText.setEnable(false)
    }

    /**
     * Checks every required field rather than stopping at the first gap, so each empty field gets
     * its own error. Reference number, remark and both phones are optional. For example, an empty
     * date and billing mode give two field errors, one toast and a false result.
     */
    fun validateInputs() : Boolean {
        var isValid = true

        if (documentDateText.text.isEmpty()) {
            isValid = false
            documentDateText.setError("Please select a document date")
        }

        if (customerCodeText.text.isEmpty()) {
            isValid = false
            customerCodeText.setError("Please select customer code")
        }

        if (customerNameText.text.isEmpty()) {
            isValid = false
            customerNameText.setError("Please enter customer name")
        }

        if (customerAddressText.text.isEmpty()) {
            isValid = false
            customerAddressText.setError("Please enter customer address")
        }

        if (deliverySiteCodeText.text.isEmpty()) {
            isValid = false
            deliverySiteCodeText.setError("Please enter deliver (site) code")
        }

        if (deliverySiteNameText.text.isEmpty()) {
            isValid = false
            deliverySiteNameText.setError("Please enter delivery (site) name")
        }

        if (deliverySiteAddressText.text.isEmpty()) {
            isValid = false
            deliverySiteAddressText.setError("Please enter delivery (site) address")
        }

        if (billingModeText.text.isEmpty()) {
            isValid = false
            billingModeText.setError("Please select a billing mode")
        }

        // One toast in total, however many fields failed.
        if (!isValid) handlerAlert.setToast("Please enter all required fields")

        return isValid
    }

    /**
     * Copies text without checking it, so callers run validateInputs first to avoid storing empty
     * required values.
     */
    fun saveDocument() {
        // The number is taken from its field, which holds the document's own number for a saved
        // document or after updateDocumentNumber.
        document.number = documentNumberText.text
        document.date = documentDateText.text
        document.referenceNumber = referenceNumberText.text
        document.billingMode = billingModeText.text
        document.remark = remarkText.text

        document.customer.code = customerCodeText.text
        document.customer.name = customerNameText.text
        document.customer.address = customerAddressText.text
        document.customer.telephone = telephoneText.text
        document.customer.mobilePhone = mobilePhoneText.text

        document.site.code = deliverySiteCodeText.text
        document.site.name = deliverySiteNameText.text
        document.site.address = deliverySiteAddressText.text
    }
    //</editor-fold>

    //<editor-fold desc="CONSTANTS">
    companion object {
        /**
         * TAG is a fixed label, reachable through the class without an instance.
         */
        const val TAG = "Information"
    }
    //</editor-fold>
}
