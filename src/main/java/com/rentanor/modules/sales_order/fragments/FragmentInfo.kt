/*
 * Shows and edits the header of a sales-order document, split into information, customer and
 * delivery-site sections. onCreateView binds the views and reads the document from the hosting
 * ActivityDocument. It then fills the fields from that document and from any customer passed to
 * the constructor, and locks every field when the document already has a number. Customer and site
 * lookups are started through the activity, and populateCustomer and populateSite fill those
 * sections from a chosen Customer or Site. validateInputs flags empty required fields, and
 * saveDocument copies the field text back onto the document.
 */
package com.rentanor.modules.sales_order.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.rentanor.R
import com.rentanor.main.fragments.BaseFragment
import com.rentanor.modules.sales_order.activities.ActivityDocument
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
 * The customer may be null. When it is non-null, its details are written into the customer section
 * as the view is created.
 */
class FragmentInfo(private val customer: Customer?) : BaseFragment() {
    companion object {
        const val TAG = "Information"
    }

    /**
     * Obtained from the activity's ViewModelProvider, so it is the same instance as any other
     * fragment of that activity that asks for SharedViewModel.
     */
    private lateinit var sharedViewModel: SharedViewModel
    private lateinit var parentActivity: ActivityDocument
    /**
     * The same reference that parentActivity.document returned during onCreateView. saveDocument
     * writes into it and updateDocumentNumber reads from it.
     */
    private lateinit var document: Document
    private lateinit var priceGroupMap: LinkedHashMap<String, PriceGroup>
    private lateinit var routeMap: LinkedHashMap<String, Route>
    /**
     * Formats with the pattern yyyy-MM-dd and is used only to prefill today's date when the
     * document has none.
     */
    private lateinit var sdf: SimpleDateFormat

    // Information section
    private lateinit var documentNumberText: MaterialEditText
    private lateinit var documentDateText: MaterialEditText
    private lateinit var referenceNumberText: MaterialEditText
    private lateinit var remarkText: MaterialEditText
    private lateinit var billingModeText: MaterialDropdown

    // Customer section
    private lateinit var customerCodeText: MaterialEditText
    private lateinit var customerNameText: MaterialEditText
    private lateinit var customerAddressText: MaterialEditText
    private lateinit var telephoneText: MaterialEditText
    private lateinit var mobilePhoneText: MaterialEditText

    // Delivery (site) section
    private lateinit var deliverySiteCodeText: MaterialEditText
    private lateinit var deliverySiteNameText: MaterialEditText
    private lateinit var deliverySiteAddressText: MaterialEditText

    /**
     * Every public method below uses these lateinit views, so calling one before this method has
     * run throws UninitializedPropertyAccessException.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_info, null)

        // Information section
        documentNumberText =  view.findViewById(R.id.document_number)
        documentDateText =  view.findViewById(R.id.document_date)
        referenceNumberText =  view.findViewById(R.id.reference_number)
        remarkText =  view.findViewById(R.id.remark)
        billingModeText =  view.findViewById(R.id.billing_mode) // SERVICE/GOODS

        // Customer section
        customerCodeText =  view.findViewById(R.id.customer_code)
        customerNameText =  view.findViewById(R.id.customer_name)
        customerAddressText =  view.findViewById(R.id.customer_address)
        telephoneText =  view.findViewById(R.id.telephone)
        mobilePhoneText =  view.findViewById(R.id.mobile_phone)

        // Delivery (site) section
        deliverySiteCodeText =  view.findViewById(R.id.delivery_code)
        deliverySiteNameText =  view.findViewById(R.id.delivery_name)
        deliverySiteAddressText =  view.findViewById(R.id.delivery_address)

        // The view model
        sharedViewModel = ViewModelProvider(requireActivity()).get(SharedViewModel::class.java)

        // This listener copies the typed customer code into the shared view model; the listener
        // added further down opens the customer search on the same field.
        customerCodeText.addOnClickListener {
            sharedViewModel.customerCode.value = customerCodeText.text.toString()
        }

        priceGroupMap = LinkedHashMap()
        routeMap = LinkedHashMap()

        // This cast throws ClassCastException unless the fragment is hosted by ActivityDocument.
        parentActivity = activity as ActivityDocument
        document = parentActivity.document
        sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        // Billing mode
        val items = arrayListOf(
            "SERVICE",
            "GOODS"
        )
        billingModeText.setDropdownList(items)

        // Customer section
        customerCodeText.addOnClickListener{
            parentActivity.searchCustomer()
            view.clearFocus()
        }

        // Delivery (site) section
        deliverySiteCodeText.addOnClickListener {
            // A site can only be searched once the activity holds a selected customer. Otherwise
            // the error is shown on the customer code field, because that field needs action, and
            // a toast repeats it.
            if (parentActivity.selectedCustomer == null) {
                customerCodeText.setError("Please select customer code")
                handlerAlert.setToast("Please select customer code")
            } else {
                parentActivity.searchSite()
            }
            deliverySiteCodeText.clearFocus()
        }

        // populateCustomer blanks the site fields. The assignments near the end of this method
        // then overwrite telephone, mobile phone and the site fields from the document, so the
        // document's values win where both exist.
        if (customer != null) {
            populateCustomer(customer)
        }
        // A non-empty number marks an already numbered document, and every editable field is
        // disabled. setEdit later re-enables most of them, but it never touches billing mode or
        // the document number.
        if (document.number.isNotEmpty()) {
            documentNumberText.setText(document.number)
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
        if (document.date.isNotEmpty()) {
            documentDateText.setText(document.date)
        } else {
            // With no stored date, today's date is shown, for example a four-digit year, month and
            // day joined by hyphens.
            val now = Calendar.getInstance().time
            val date = sdf.format(now)
            documentDateText.setText(date)
        }
        referenceNumberText.setText(document.referenceNumber)
        billingModeText.setText(document.billingMode)
        remarkText.setText(document.remark)
        telephoneText.setText(document.customer.telephone)
        mobilePhoneText.setText(document.customer.mobilePhone)
        deliverySiteCodeText.setText(document.site.code)
        deliverySiteNameText.setText(document.site.name)
        deliverySiteAddressText.setText(document.site.address)

        return view
    }

    fun getCustomerCode(): String {
        return customerCodeText.text.toString()
    }

    /**
     * Toggles everything except billingModeText and documentNumberText, so those keep whatever
     * state onCreateView or updateDocumentNumber left.
     */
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
     * The site fields are cleared because a site chosen for a previous customer should not stay
     * attached to the new one. Error texts on the customer and site fields are reset to an empty
     * string.
     */
    fun populateCustomer(customer: Customer) {
        customerCodeText.setText(customer.code)
        customerNameText.setText(customer.name)
        customerAddressText.setText(customer.address)
        telephoneText.setText(customer.telephone)
        mobilePhoneText.setText(customer.mobilePhone)
        deliverySiteCodeText.setText("")
        deliverySiteNameText.setText("")
        deliverySiteAddressText.setText("")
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
     * Fills only the delivery section and leaves the customer fields as they are.
     */
    fun populateSite(site: Site) {
        deliverySiteCodeText.setText(site.code)
        deliverySiteNameText.setText(site.name)
        deliverySiteAddressText.setText(site.address)
        deliverySiteCodeText.clearFocus()
        deliverySiteCodeText.setError("")
        deliverySiteNameText.setError("")
        deliverySiteAddressText.setError("")
    }

    /**
     * Re-reads document.number and then shows and locks the number field, so the number must be
     * set on the document before this is called.
     */
    fun updateDocumentNumber() {
        documentNumberText.setText(document.number)
        documentNumberText.visibility = View.VISIBLE
        documentNumberText.setEnable(false)
    }

    /**
     * Every check runs even after one fails, so each empty required field gets its own error and a
     * single toast follows. Reference number, remark, telephone and mobile phone are not checked
     * and may stay empty.
     */
    fun validateInputs(): Boolean {
        var validInput = true

        if (documentDateText.text.isEmpty()) {
            documentDateText.setError("Please select a document date")
            validInput = false
        }
        if (customerCodeText.text.isEmpty()) {
            customerCodeText.setError("Please select customer code")
            validInput = false
        }
        if (customerNameText.text.isEmpty()) {
            customerNameText.setError("Please enter customer name")
            validInput = false
        }
        if (customerAddressText.text.isEmpty()) {
            customerAddressText.setError("Please enter customer address")
            validInput = false
        }
        if (deliverySiteCodeText.text.isEmpty()) {
            deliverySiteCodeText.setError("Please enter deliver (site) code")
            validInput = false
        }
        if (deliverySiteNameText.text.isEmpty()) {
            deliverySiteNameText.setError("Please enter delivery (site) name")
            validInput = false
        }
        if (deliverySiteAddressText.text.isEmpty()) {
            deliverySiteAddressText.setError("Please enter delivery (site) address")
            validInput = false
        }
        if (billingModeText.text.isEmpty()) {
            billingModeText.setError("Please select a billing mode")
            validInput = false
        }
        if (!validInput) {
            handlerAlert.setToast("Please enter all required fields")
        }

        return validInput
    }

    /**
     * Copies every field's current text onto the document without validating it, so callers that
     * need complete data should call validateInputs first. The document number is also taken from
     * its field.
     */
    fun saveDocument() {
        document.number = documentNumberText.text
        document.date = documentDateText.text
        document.referenceNumber = referenceNumberText.text
        document.billingMode = billingModeText.text //SERVICE/GOODS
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
}
