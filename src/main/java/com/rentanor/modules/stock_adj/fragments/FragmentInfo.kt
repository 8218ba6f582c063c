/*
 * Shows and edits the header of a stock adjustment document that belongs to the host activity.
 * When the view is built, the fragment reads the activity's document, fills the fields from it,
 * and later copies the fields back into that same object through saveDocument. Warehouses load
 * from the local SQLite table into a name-keyed map, which feeds the dropdown and turns the chosen
 * name back into a Warehouse. All public methods touch lateinit views, so they need onCreateView
 * to have run first. saveDocument needs the dropdown text to be one of the map's names.
 */
package com.rentanor.modules.stock_adj.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.rentanor.R
import com.rentanor.main.fragments.BaseFragment
import com.rentanor.modules.stock_adj.activities.ActivityDocumentAdj
import com.rentanor.profiles.Document
import com.rentanor.profiles.Vendor
import com.rentanor.profiles.Warehouse
import com.rentanor.views.MaterialDropdown
import com.rentanor.views.MaterialEditText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The optional vendor is written into the vendor fields once, during onCreateView.
 */
class FragmentInfo(private val vendor: Vendor?): BaseFragment() {
    private lateinit var documentNumberText: MaterialEditText
    private lateinit var documentDateText: MaterialEditText
    private lateinit var referenceNumberText: MaterialEditText
    private lateinit var invoiceNumberText: MaterialEditText
    private lateinit var vendorCodeText: MaterialEditText
    private lateinit var vendorNameText: MaterialEditText
    private lateinit var vendorAddressText: MaterialEditText
    private lateinit var warehouseText : MaterialDropdown
    private lateinit var remarkText: MaterialEditText

    /**
     * Insertion order keeps the SQLite row order for the dropdown; if two warehouses share a name,
     * the later one overwrites the earlier, so only one is listed.
     */
    private lateinit var warehouseMap: LinkedHashMap<String, Warehouse>

    /**
     * Same object as the activity's document, so saveDocument writes straight into the activity's
     * copy.
     */
    private lateinit var document : Document

    private lateinit var parentActivity: ActivityDocumentAdj
    private lateinit var sdf: SimpleDateFormat

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_info_stock_adj, null)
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

        // Throws ClassCastException if the fragment is hosted by any other activity type.
        parentActivity = activity as ActivityDocumentAdj
        document = parentActivity.document

        // Produces zero-padded year-month-day strings, used only for the default date below.
        sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val warehouseList = handlerSQlite.getAllData("warehouse").map {
            Warehouse().populateFromSQLite(handlerSQlite, it)
        }
        for (warehouse in warehouseList) {
            warehouseMap[warehouse.warehouse_name] = warehouse
        }
        warehouseText.setDropdownList(ArrayList(warehouseMap.keys.toList()))

        // Vendor lookup is handed to the activity, which is expected to send its pick back through
        // populateVendor.
        vendorCodeText.addOnClickListener {
            parentActivity.searchVendor()
            view.clearFocus()
        }

        // Runs before the read-only block, so a passed-in vendor still fills the fields of a
        // locked document.
        if(vendor != null) {
            populateVendor(vendor)
        }

        // A document that already has a number is shown read-only
        if(document.number.isNotEmpty()) {
            documentNumberText.setText(document.number)
            documentNumberText.visibility = View.VISIBLE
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

        // An empty stored date defaults to today, so the date check in validateInputs only fails
        // if the user clears the field.
        if(document.date.isNotEmpty()) {
            documentDateText.setText(document.date)
        } else {
            val now = Calendar.getInstance().time
            val todayDate = sdf.format(now)
            documentDateText.setText(todayDate)
        }

        invoiceNumberText.setText(document.invoiceNumber)
        referenceNumberText.setText(document.referenceNumber)

        if(document.warehouse.warehouse_code.isNotEmpty()) {
            // first throws NoSuchElementException if the stored warehouse code matches no SQLite
            // row.
            val docWarehouse = warehouseList.first { it.warehouse_code == document.warehouse.warehouse_code }
            warehouseText.setText(docWarehouse.warehouse_name)
        }

        remarkText.setText(document.remark)

        return view
    }

    /**
     * The document number field is left out, so it stays disabled whatever isEdit is.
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
     * Clears leftover validation errors on the name, address and warehouse fields, but not on the
     * vendor code field.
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
     * Reads document.number as it stands, so it must be called after that number has been
     * assigned.
     */
    fun updateDocumentNumber() {
        documentNumberText.setText(document.number)
        documentNumberText.visibility = View.VISIBLE
        documentNumberText.setEnable(false)
    }

    /**
     * Checks every required field instead of stopping at the first gap, so all missing fields are
     * marked at once and one toast is shown; reference, invoice and remark are optional.
     */
    fun validateInputs(): Boolean {
        var isValid = true
        if(documentDateText.text.isEmpty()) {
            documentDateText.setError("Please select a document date")
            isValid = false
        }

        if(vendorCodeText.text.isEmpty()) {
            vendorCodeText.setError("Please select vendor code")
            isValid = false
        }

        if(vendorNameText.text.isEmpty()) {
            vendorNameText.setError("Please enter vendor name")
            isValid = false
        }

        if(vendorAddressText.text.isEmpty()) {
            vendorAddressText.setError("Please enter vendor address")
            isValid = false
        }

        if(warehouseText.text.isEmpty()) {
            warehouseText.setError("Please select a warehouse")
            isValid = false
        }

        if(!isValid) {
            handlerAlert.setToast("Please enter all required fields")
        }

        return isValid
    }

    fun saveDocument() {
        // Stays empty for a new document until updateDocumentNumber has shown a number.
        document.number = documentNumberText.text
        document.date = documentDateText.text
        document.referenceNumber = referenceNumberText.text
        document.invoiceNumber = invoiceNumberText.text

        // Mutates the document's existing vendor object in place rather than replacing it.
        document.vendor.vendor_code = vendorCodeText.text
        document.vendor.vendor_name = vendorNameText.text
        document.vendor.address = vendorAddressText.text

        // Throws NullPointerException if the dropdown text is not a key in warehouseMap, for
        // example when it is empty.
        val warehouse = warehouseMap[warehouseText.text]!!
        document.warehouse = warehouse

        document.remark = remarkText.text
    }

    companion object {
        const val TAG = "Information"
    }
}
