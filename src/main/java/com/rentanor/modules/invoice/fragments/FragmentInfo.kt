/*
 * Shows and edits the header of a document hosted by ActivityDocument: its date, reference,
 * remark, customer, delivery site and price group. onCreateView binds the fields, loads every
 * route and price group row from SQLite into maps keyed by name, and fills the fields from the
 * activity's shared Document, locking them once that document has a number. The activity drives
 * the rest: it calls populateCustomer and populateSite after its searches, setEdit to toggle
 * editing, validateInputs before saving, and saveDocument to copy field text back into the same
 * Document object. A chosen price group is also written straight to the activity's priceGroup.
 */
package com.rentanor.modules.invoice.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.rentanor.R
import com.rentanor.main.fragments.BaseFragment
import com.rentanor.modules.invoice.activities.ActivityDocument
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
 * When customer is not null it is applied once, during onCreateView, before the document's own
 * values are written into the fields.
 */
class FragmentInfo(
    private val customer: Customer?
) : BaseFragment() {

    companion object {
        const val TAG = "Information"
    }

    private lateinit var parentActivity: ActivityDocument
    private lateinit var document: Document
    private lateinit var sdf: SimpleDateFormat
    /**
     * Linked maps keep SQLite row order, so the dropdown lists names in that order. A repeated
     * name replaces the earlier entry's value but keeps its original position.
     */
    private lateinit var routeMap: LinkedHashMap<String, Route>
    private lateinit var priceGroupMap: LinkedHashMap<String, PriceGroup>

    private lateinit var documentNumberText: MaterialEditText
    private lateinit var documentDateText: MaterialEditText
    private lateinit var referenceNumberText: MaterialEditText
    private lateinit var remarkText: MaterialEditText
    private lateinit var customerCodeText: MaterialEditText
    private lateinit var customerNameText: MaterialEditText
    private lateinit var customerAddressText: MaterialEditText
    private lateinit var customerContactText: MaterialEditText
    private lateinit var deliverySiteCodeText: MaterialEditText
    private lateinit var deliverySiteNameText: MaterialEditText
    private lateinit var deliverySiteAddressText: MaterialEditText
    private lateinit var priceGroupText: MaterialDropdown
    private lateinit var routeText: MaterialDropdown

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflating with a null parent means the root's layout params are not applied; the lint
        // annotation above silences that warning.
        val view = inflater.inflate(R.layout.fragment_info, null)

        documentNumberText = view.findViewById(R.id.document_number)
        documentDateText = view.findViewById(R.id.document_date)
        referenceNumberText = view.findViewById(R.id.reference_number)
        remarkText = view.findViewById(R.id.remark)
        customerCodeText = view.findViewById(R.id.customer_code)
        customerNameText = view.findViewById(R.id.customer_name)
        customerAddressText = view.findViewById(R.id.customer_address)
        customerContactText = view.findViewById(R.id.customer_contact)
        deliverySiteCodeText = view.findViewById(R.id.delivery_code)
        deliverySiteNameText = view.findViewById(R.id.delivery_name)
        deliverySiteAddressText = view.findViewById(R.id.delivery_address)
        priceGroupText = view.findViewById(R.id.price_group)

        priceGroupMap = linkedMapOf()
        routeMap = linkedMapOf()

        // The host must be an ActivityDocument, or this cast throws. The Document taken from it is
        // shared, so saveDocument writes into the activity's own object.
        parentActivity = activity as ActivityDocument
        document = parentActivity.document
        sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        val routeResults = handlerSQlite.getAllData("route")
        val routes = routeResults.map { mutableMap ->
            Route().populateFromSQLite(handlerSQlite, mutableMap)
        }
        for (route in routes) routeMap[route.name] = route

        val priceGroupResults = handlerSQlite.getAllData("price_group")
        val priceGroups = priceGroupResults.map { mutableMap ->
            PriceGroup().populateFromSQLite(handlerSQlite, mutableMap)
        }
        for (priceGroup in priceGroups) priceGroupMap[priceGroup.name] = priceGroup

        // The dropdown shows the map's keys. On a click, the shown text is looked up back in the
        // map, and the non-null assertion relies on that text being one of those keys.
        priceGroupText.setDropdownList(ArrayList(priceGroupMap.keys))
        priceGroupText.setOnItemClickListener { _, _, _, _ ->
            (activity as ActivityDocument).priceGroup = priceGroupMap[priceGroupText.text]!!
        }

        // Only the activity runs the customer search; its result is expected to come back through
        // populateCustomer.
        customerCodeText.addOnClickListener {
            parentActivity.searchCustomer()
            view.clearFocus()
        }

        // A site can only be searched after a customer is chosen. Otherwise the error is shown on
        // the customer code field, not the site field, and the site field loses focus in both
        // cases.
        deliverySiteCodeText.addOnClickListener {
            if (parentActivity.selectedCustomer == null) {
                customerCodeText.error = "Please select customer code"
                handlerAlert.setToast("Please select customer code")
            } else {
                parentActivity.searchSite()
            }
            deliverySiteCodeText.clearFocus()
        }

        // This runs before the assignments below. The site fields it blanks are then refilled from
        // document.site, and the price group it sets is replaced by document.priceGroup.name.
        if (customer != null) populateCustomer(customer)

        // A document that already has a number is shown read-only. The number field is only made
        // visible here or in updateDocumentNumber.
        if (document.number.isNotEmpty()) {
            documentNumberText.setText(document.number)
            documentNumberText.visibility = View.VISIBLE
            documentNumberText.setEnable(false)
            documentDateText.setEnable(false)
            referenceNumberText.setEnable(false)
            remarkText.setEnable(false)
            customerCodeText.setEnable(false)
            customerNameText.setEnable(false)
            customerAddressText.setEnable(false)
            customerContactText.setEnable(false)
            deliverySiteCodeText.setEnable(false)
            deliverySiteNameText.setEnable(false)
            deliverySiteAddressText.setEnable(false)
            priceGroupText.setEnable(false)
        }
        // An empty date defaults to the current device date, formatted by sdf as year-month-day
        // with hyphens.
        if (document.date.isNotEmpty()) {
            documentDateText.setText(document.date)
        } else {
            documentDateText.setText(sdf.format(Calendar.getInstance().time))
        }
        referenceNumberText.setText(document.referenceNumber)
        remarkText.setText(document.remark)
        deliverySiteCodeText.setText(document.site.code)
        deliverySiteNameText.setText(document.site.name)
        deliverySiteAddressText.setText(document.site.address)
        priceGroupText.setText(document.priceGroup.name)

        return view
    }

    /**
     * The document number field is left out, so it stays disabled once shown, even when editing is
     * turned back on.
     */
    fun setEdit(isEdit: Boolean) {
        documentDateText.setEnable(isEdit)
        referenceNumberText.setEnable(isEdit)
        remarkText.setEnable(isEdit)
        customerCodeText.setEnable(isEdit)
        customerNameText.setEnable(isEdit)
        customerAddressText.setEnable(isEdit)
        customerContactText.setEnable(isEdit)
        deliverySiteCodeText.setEnable(isEdit)
        deliverySiteNameText.setEnable(isEdit)
        deliverySiteAddressText.setEnable(isEdit)
        priceGroupText.setEnable(isEdit)
    }

    /**
     * Needs onCreateView to have run first, since every field is lateinit. The site fields are
     * blanked because a site belongs to the previously shown customer. Errors are reset to empty
     * strings. A non-empty customer price group name must be a key of priceGroupMap for the lookup
     * below.
     */
    fun populateCustomer(customer: Customer) {
        customerCodeText.setText(customer.code)
        customerNameText.setText(customer.name)
        customerAddressText.setText(customer.address)
        customerContactText.setText(customer.contact)
        deliverySiteCodeText.setText("")
        deliverySiteNameText.setText("")
        deliverySiteAddressText.setText("")

        customerCodeText.clearFocus()
        customerNameText.error = ""
        customerAddressText.error = ""
        customerContactText.error = ""
        deliverySiteCodeText.error = ""
        deliverySiteNameText.error = ""
        deliverySiteAddressText.error = ""
        priceGroupText.setText(customer.priceGroup.name)
        priceGroupText.error = ""

        if (priceGroupText.text.isNotEmpty()) {
            (activity as ActivityDocument).priceGroup = priceGroupMap[priceGroupText.text]!!
        }
    }

    /**
     * Fills the three site fields from a search result and clears their errors. The document
     * itself is not touched until saveDocument.
     */
    fun populateSite(site: Site) {
        deliverySiteCodeText.setText(site.code)
        deliverySiteNameText.setText(site.name)
        deliverySiteAddressText.setText(site.address)

        deliverySiteCodeText.clearFocus()
        deliverySiteCodeText.error = ""
        deliverySiteNameText.error = ""
        deliverySiteAddressText.error = ""
    }

    /**
     * Reads document.number, so the activity must assign the number before calling this. It then
     * shows the field and keeps it locked.
     */
    fun updateDocumentNumber() {
        documentNumberText.setText(document.number)
        documentNumberText.visibility = View.VISIBLE
        documentNumberText.setEnable(false)
    }

    /**
     * Every check runs, rather than stopping at the first failure, so each empty field gets its
     * own error. For example, an empty date plus an empty price group flags both fields, shows one
     * toast and returns false. Reference, remark and site fields are not required.
     */
    fun validateInputs(): Boolean {
        var isValid = true
        if (documentDateText.text.isEmpty()) {
            documentDateText.error = "Please select a document date"
            isValid = false
        }

        if (customerCodeText.text.isEmpty()) {
            customerCodeText.error = "Please select customer code"
            isValid = false
        }

        if (customerNameText.text.isEmpty()) {
            customerNameText.error = "Please enter customer name"
            isValid = false
        }

        if (customerAddressText.text.isEmpty()) {
            customerAddressText.error = "Please enter customer address"
            isValid = false
        }

        if (customerContactText.text.isEmpty()) {
            customerContactText.error = "Please enter customer contact"
            isValid = false
        }

        if (priceGroupText.text.isEmpty()) {
            priceGroupText.error = "Please select a price group"
            isValid = false
        }

        if (!isValid) handlerAlert.setToast("Please enter all required fields")
        return isValid
    }

    /**
     * Copies the raw field text into the shared Document, overwriting its values. The price group
     * lookup needs the field text to be a map key; validateInputs only checks that it is
     * non-empty.
     */
    fun saveDocument() {
        document.number = documentNumberText.text
        document.date = documentDateText.text
        document.referenceNumber = referenceNumberText.text
        document.remark = remarkText.text
        document.customer.code = customerCodeText.text
        document.customer.name = customerNameText.text
        document.customer.address = customerAddressText.text
        document.customer.contact = customerContactText.text
        document.site.code = deliverySiteCodeText.text
        document.site.name = deliverySiteNameText.text
        document.site.address = deliverySiteAddressText.text
        document.priceGroup = priceGroupMap[priceGroupText.text]!!
    }
}
