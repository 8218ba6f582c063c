/*
 * Shows and edits the header of a stock transfer document that belongs to the parent
 * ActivityDocumentTrf. onCreateView binds the views, loads every warehouse from SQLite into a
 * name-keyed map that feeds both dropdowns, and fills the fields from the activity's document. It
 * also locks the fields when that document already has a number. The activity can then call
 * populateVendor, setEdit, updateDocumentNumber, validateInputs and saveDocument. Those methods
 * use lateinit fields, so they only work after onCreateView has run. saveDocument copies the field
 * texts back into the shared document and turns the dropdown names back into Warehouse objects
 * through the map.
 */
package com.rentanor.modules.stock_trf.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.rentanor.R
import com.rentanor.main.fragments.BaseFragment
import com.rentanor.modules.stock_trf.activities.ActivityDocumentTrf
import com.rentanor.profiles.Document
import com.rentanor.profiles.Vendor
import com.rentanor.profiles.Warehouse
import com.rentanor.views.MaterialDropdown
import com.rentanor.views.MaterialEditText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.Locale

/**
 * The vendor given here is applied only once, in onCreateView; later vendor choices arrive through
 * populateVendor.
 */
class FragmentInfo(private val vendor: Vendor?): BaseFragment() {
    companion object {
        const val TAG: String = "Information"
    }
    // components
    private lateinit var parentActivity: ActivityDocumentTrf
    private lateinit var documentNumberText: MaterialEditText
    private lateinit var documentDateText: MaterialEditText

    private lateinit var vendorCodeText: MaterialEditText
    private lateinit var vendorNameText: MaterialEditText
    private lateinit var vendorAddressText: MaterialEditText

    private lateinit var referenceNumberText: MaterialEditText
    private lateinit var invoiceNumberText: MaterialEditText
    private lateinit var warehouseFromText: MaterialDropdown
    private lateinit var warehouseToText: MaterialDropdown
    private lateinit var remarkText: MaterialEditText

    // properties
    private lateinit var document: Document
    private lateinit var sdf: SimpleDateFormat
    /**
     * Maps each warehouse_name to its Warehouse; insertion order gives the dropdown order, and a
     * later warehouse with a repeated name replaces the earlier one.
     */
    private lateinit var warehouseMap: LinkedHashMap<String, Warehouse>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_info_stock_trf, null)
        this.documentNumberText = view.findViewById(R.id.document_number)
        this.documentDateText = view.findViewById(R.id.document_date)
        this.referenceNumberText = view.findViewById(R.id.reference_number)
        this.invoiceNumberText = view.findViewById(R.id.invoice_number)
        this.vendorCodeText = view.findViewById(R.id.vendor_code)
        this.vendorNameText = view.findViewById(R.id.vendor_name)
        this.vendorAddressText = view.findViewById(R.id.vendor_address)
        this.warehouseFromText = view.findViewById(R.id.warehouse_from)
        this.warehouseToText = view.findViewById(R.id.warehouse_to)
        this.remarkText = view.findViewById(R.id.remark)
        this.warehouseMap = LinkedHashMap()

        // init variables
        parentActivity = activity as ActivityDocumentTrf
        // This is the activity's own Document object, so saveDocument changes what the activity
        // sees.
        document = parentActivity.document
        // Dates are shown and stored as a four-digit year, two-digit month and two-digit day
        // joined by hyphens.
        sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        // populate dropdowns
        val warehouses = handlerSQlite.getAllData("warehouse").map { dictData ->
            Warehouse().populateFromSQLite(handlerSQlite, dictData)
        }
        warehouses.forEach {
            this.warehouseMap[it.warehouse_name] = it
        }
        // Both dropdowns list the same names, so nothing here stops the same warehouse from being
        // picked as source and destination.
        this.warehouseFromText.setDropdownList(ArrayList(this.warehouseMap.keys.toList()))
        this.warehouseToText.setDropdownList(ArrayList(this.warehouseMap.keys.toList()))

        // event listeners
        this.vendorCodeText.addOnClickListener {
            this.parentActivity.searchVendor()
            // Clears focus after opening the search, so the code field does not stay focused once
            // it is clicked.
            view.clearFocus()
        }

        // populate vendor if one was passed in
        this.vendor?.let { populateVendor(it) }

        // lock fields for an existing document
        if (this.document.number.isNotEmpty()) {
            // A non-empty number marks an already saved document: the number is shown read-only
            // and every other field is disabled too.
            documentNumberText.text = this.document.number
            documentNumberText.visibility = View.VISIBLE
            documentNumberText.setEnable(false)

            documentDateText.setEnable(false)
            referenceNumberText.setEnable(false)
            invoiceNumberText.setEnable(false)
            vendorCodeText.setEnable(false)
            vendorNameText.setEnable(false)
            vendorAddressText.setEnable(false)
            warehouseFromText.setEnable(false)
            warehouseToText.setEnable(false)
            remarkText.setEnable(false)
        }

        // set value
        if (this.document.date.isNotEmpty()) {
            documentDateText.text = this.document.date
        } else {
            // A new document defaults to the current date in the device's time zone, formatted
            // with sdf.
            documentDateText.text = sdf.format(Calendar.getInstance().time)
        }
        invoiceNumberText.text = this.document.invoiceNumber
        referenceNumberText.text = this.document.referenceNumber
        if (this.document.warehouseFrom.warehouse_code.isNotEmpty())
            // first throws NoSuchElementException if no loaded warehouse has the stored code, so
            // the document's warehouses must exist in the local table.
            warehouseFromText.text = warehouses.first { it.warehouse_code == this.document.warehouseFrom.warehouse_code }.warehouse_name
        if (this.document.warehouseTo.warehouse_code.isNotEmpty())
            warehouseToText.text = warehouses.first { it.warehouse_code == this.document.warehouseTo.warehouse_code }.warehouse_name
        remarkText.text = this.document.remark

        return view
    }

    /**
     * The document number is left out here, so it stays read-only whatever isEdit is.
     */
    fun setEdit(isEdit: Boolean) {
        documentDateText.setEnable(isEdit)
        referenceNumberText.setEnable(isEdit)
        invoiceNumberText.setEnable(isEdit)
        vendorCodeText.setEnable(isEdit)
        vendorNameText.setEnable(isEdit)
        vendorAddressText.setEnable(isEdit)
        warehouseFromText.setEnable(isEdit)
        warehouseToText.setEnable(isEdit)
        remarkText.setEnable(isEdit)
    }

    fun populateVendor(vendor: Vendor) {
        vendorCodeText.text = vendor.vendor_code
        vendorNameText.text = vendor.vendor_name
        vendorAddressText.text = vendor.address

        vendorCodeText.clearFocus()
        vendorNameText.setError("")
        vendorAddressText.setError("")
        warehouseFromText.setError("")
        warehouseToText.setError("")
    }

    fun updateDocumentNumber() {
        documentNumberText.text = this.document.number
        documentNumberText.visibility = View.VISIBLE
        documentNumberText.setEnable(false)
    }

    /**
     * Every required field is checked instead of stopping at the first gap, so all missing fields
     * get their own error at once. Reference number, invoice number and remark are optional. Only
     * one toast is raised however many fields fail.
     */
    fun validateInputs(): Boolean {
        var isValid = true

        if (documentDateText.text.isEmpty()) {
            documentDateText.setError("Please select a document date")
            isValid = false
        }
        if (vendorCodeText.text.isEmpty()) {
            vendorCodeText.setError("Please select vendor code")
            isValid = false
        }
        if (vendorNameText.text.isEmpty()) {
            vendorNameText.setError("Please enter vendor name")
            isValid = false
        }
        if (vendorAddressText.text.isEmpty()) {
            vendorAddressText.setError("Please enter vendor address")
            isValid = false
        }
        if (warehouseFromText.text.isEmpty()) {
            warehouseFromText.setError("Please select a warehouse (from)")
            isValid = false
        }
        if (warehouseToText.text.isEmpty()) {
            warehouseToText.setError("Please select a warehouse (to)")
            isValid = false
        }

        // set alert
        if (!isValid) {
            handlerAlert.setToast("Please enter all required fields")
        }

        return isValid
    }

    /**
     * Meant to run after validateInputs returns true; it only copies field texts into the document
     * and does not store it anywhere.
     */
    fun saveDocument() {
        this.document.number = documentNumberText.text
        this.document.date = documentDateText.text
        this.document.referenceNumber = referenceNumberText.text
        this.document.invoiceNumber = invoiceNumberText.text
        this.document.vendor.vendor_code = vendorCodeText.text
        this.document.vendor.vendor_name = vendorNameText.text
        this.document.vendor.address = vendorAddressText.text
        // The !! throws if the dropdown text is not a key of warehouseMap, for example when
        // nothing is selected, which validateInputs catches first.
        this.document.warehouseFrom = this.warehouseMap[warehouseFromText.text]!!
        this.document.warehouseTo = this.warehouseMap[warehouseToText.text]!!
        this.document.remark = remarkText.text
    }
}
