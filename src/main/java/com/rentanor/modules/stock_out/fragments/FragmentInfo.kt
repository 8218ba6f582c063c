/*
 * Shows and edits the header of a stock-out document that belongs to ActivityDocumentOut.
 * onCreateView binds the fields and loads the warehouses from SQLite into a map keyed by name,
 * which feeds the dropdown. It then fills the fields from the activity's document and locks them
 * once that document has a number. The activity can later call populateVendor, setEdit,
 * validateInputs and then saveDocument, or updateDocumentNumber. Each of these uses the views
 * bound in onCreateView, so they work only after that method has run.
 */
package com.rentanor.modules.stock_out.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.rentanor.R
import com.rentanor.main.fragments.BaseFragment
import com.rentanor.modules.stock_out.activities.ActivityDocumentOut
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
 * When vendor is not null, its code, name and address are written into the vendor fields as soon
 * as the view is created.
 */
class FragmentInfo(
    private val vendor: Vendor?
) : BaseFragment() {
    companion object {
        const val TAG: String = "Information"
    }
    private lateinit var parentActivity: ActivityDocumentOut

    private lateinit var document: Document
    private lateinit var sdf: SimpleDateFormat

    private lateinit var documentNumberText: MaterialEditText
    private lateinit var documentDateText: MaterialEditText
    private lateinit var referenceNumberText: MaterialEditText
    private lateinit var invoiceNumberText: MaterialEditText
    private lateinit var vendorCodeText: MaterialEditText
    private lateinit var vendorNameText: MaterialEditText
    private lateinit var vendorAddressText: MaterialEditText
    private lateinit var warehouseText: MaterialDropdown
    private lateinit var remarkText: MaterialEditText

    /**
     * The map keeps the order in which the SQLite rows were loaded, so the dropdown lists names in
     * that order. If two warehouses share a name, the later row replaces the earlier one.
     */
    private lateinit var warehouseMap: LinkedHashMap<String, Warehouse>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_info_stock_out, null)
        documentNumberText = view.findViewById(R.id.document_number)
        documentDateText = view.findViewById(R.id.document_date)
        referenceNumberText = view.findViewById(R.id.reference_number)
        invoiceNumberText = view.findViewById(R.id.invoice_number)
        vendorCodeText = view.findViewById(R.id.vendor_code)
        vendorNameText = view.findViewById(R.id.vendor_name)
        vendorAddressText = view.findViewById(R.id.vendor_address)
        warehouseText = view.findViewById(R.id.warehouse)
        remarkText = view.findViewById(R.id.remark)
        warehouseMap = LinkedHashMap()
        parentActivity = activity as ActivityDocumentOut
        // The document is read from the parent activity once, here. saveDocument later writes into
        // this same reference.
        document = parentActivity.document
        sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val warehouseList = handlerSQlite.getAllData("warehouse")
            .map { Warehouse().populateFromSQLite(handlerSQlite, it) }
        // The dropdown shows only the map's keys, so a chosen item can be turned back into its
        // Warehouse in saveDocument.
        warehouseList.forEach { warehouseMap[it.warehouse_name] = it }
        warehouseText.setDropdownList(ArrayList(warehouseMap.keys))
        // Tapping the vendor code field starts the activity's vendor search instead of relying on
        // typed input. Focus is then cleared from the whole view.
        vendorCodeText.addOnClickListener {
            parentActivity.searchVendor()
            view.clearFocus()
        }
        if (vendor != null) {
            populateVendor(vendor)
        }
        // A document that already has a number is shown read-only
        if (document.number.isNotEmpty()) {
            documentNumberText.setText(document.number)
            documentNumberText.setVisibility(View.VISIBLE)
            documentNumberText.setEnable(false)
            documentDateText.setEnable(false)
            referenceNumberText.setEnable(false)
            invoiceNumberText.setEnable(false)
            vendorCodeText.setEnable(false)
            vendorNameText.setEnable(false)
            vendorAddressText.setEnable(false)
            warehouseText.setEnable(false)
            remarkText.setEnable(false)
        }
        // A stored date is kept. A new document defaults to today, formatted by sdf as
        // year-month-day.
        if (document.date.isNotEmpty()) {
            documentDateText.setText(document.date)
        } else {
            val currentDate = sdf.format(Calendar.getInstance().time)
            documentDateText.setText(currentDate)
        }
        invoiceNumberText.setText(document.invoiceNumber)
        referenceNumberText.setText(document.referenceNumber)
        // The stored warehouse is matched by code among the loaded rows so that its name can be
        // shown. first throws NoSuchElementException when no loaded row has that code.
        if (document.warehouse.warehouse_code.isNotEmpty()) {
            warehouseText.setText(warehouseList.first { wh -> wh.warehouse_code == document.warehouse.warehouse_code }.warehouse_name)
        }
        remarkText.setText(document.remark)
        return view
    }

    /**
     * documentNumberText is left untouched here, so a displayed number stays disabled even when
     * isEdit is true.
     */
    fun setEdit(isEdit: Boolean) {
        documentDateText.setEnable(isEdit)
        referenceNumberText.setEnable(isEdit)
        invoiceNumberText.setEnable(isEdit)
        vendorCodeText.setEnable(isEdit)
        vendorNameText.setEnable(isEdit)
        vendorAddressText.setEnable(isEdit)
        warehouseText.setEnable(isEdit)
        remarkText.setEnable(isEdit)
    }

    /**
     * Only the vendor fields are filled here. The document itself changes only when saveDocument
     * runs.
     */
    fun populateVendor(vendor: Vendor) {
        vendorCodeText.setText(vendor.vendor_code)
        vendorNameText.setText(vendor.vendor_name)
        vendorAddressText.setText(vendor.address)
        vendorCodeText.clearFocus()
        vendorNameText.setError("")
        vendorAddressText.setError("")
        warehouseText.setError("")
    }

    /**
     * This expects document.number to have been set already. It shows the number read-only but
     * does not lock the other fields.
     */
    fun updateDocumentNumber() {
        documentNumberText.setText(document.number)
        documentNumberText.setVisibility(View.VISIBLE)
        documentNumberText.setEnable(false)
    }

    /**
     * Every check runs instead of stopping at the first failure, so each empty field gets its own
     * error. For example, an empty vendor name and warehouse mark both fields, show one toast and
     * return false. Reference, invoice and remark are optional.
     */
    fun validateInputs(): Boolean {
        var hasEmptyField = false
        if (documentDateText.text.isEmpty()) {
            documentDateText.setError("Please select a document date")
            hasEmptyField = true
        }
        if (vendorCodeText.text.isEmpty()) {
            vendorCodeText.setError("Please select vendor code")
            hasEmptyField = true
        }
        if (vendorNameText.text.isEmpty()) {
            vendorNameText.setError("Please enter vendor name")
            hasEmptyField = true
        }
        if (vendorAddressText.text.isEmpty()) {
            vendorAddressText.setError("Please enter vendor address")
            hasEmptyField = true
        }
        if (warehouseText.text.isEmpty()) {
            warehouseText.setError("Please select a warehouse")
            hasEmptyField = true
        }
        if (hasEmptyField) {
            handlerAlert.setToast("Please enter all required fields")
        }
        return !hasEmptyField
    }

    /**
     * Copies the field text into the shared document held by the parent activity.
     */
    fun saveDocument() {
        document.number = documentNumberText.text
        document.date = documentDateText.text
        document.referenceNumber = referenceNumberText.text
        document.invoiceNumber = invoiceNumberText.text
        document.vendor.vendor_code = vendorCodeText.text
        document.vendor.vendor_name = vendorNameText.text
        document.vendor.address = vendorAddressText.text
        // The warehouse text must be a key in warehouseMap, as it is when picked from the
        // dropdown. validateInputs only checks that it is not empty, and !! throws when the text
        // is not a key.
        document.warehouse = warehouseMap[warehouseText.text]!!
        document.remark = remarkText.text
    }
}
