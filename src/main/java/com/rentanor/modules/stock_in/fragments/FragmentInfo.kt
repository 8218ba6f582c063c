/*
 * Shows and edits the header of a stock-in document held by the parent ActivityDocument: its date,
 * reference and invoice numbers, vendor, warehouse and remark. onCreateView fills the fields from
 * that document. It also loads warehouses from SQLite into a name-keyed map for the dropdown, and
 * it disables every field once the document has a number. The activity drives the rest: setEdit
 * toggles editing, populateVendor fills in the vendor fields, and updateDocumentNumber shows a
 * number that has just been assigned. validateInputs must pass before saveDocument writes the
 * field texts back into the same Document object.
 */
package com.rentanor.modules.stock_in.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.rentanor.R
import com.rentanor.main.fragments.BaseFragment
import com.rentanor.modules.stock_in.activities.ActivityDocument
import com.rentanor.profiles.Document
import com.rentanor.profiles.Vendor
import com.rentanor.profiles.Warehouse
import com.rentanor.views.MaterialDropdown
import com.rentanor.views.MaterialEditText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * When vendor is not null, it is written into the vendor fields during onCreateView. Every
 * lateinit property is assigned there, so the public methods can run only after the view has been
 * created.
 */
class FragmentInfo(private val vendor: Vendor?) : BaseFragment() {
    private lateinit var parentActivity: ActivityDocument
    private lateinit var sdf: SimpleDateFormat
    /**
     * Maps each warehouse display name to its profile. LinkedHashMap keeps the dropdown in the
     * order in which SQLite returned the rows.
     */
    private lateinit var warehouseMap: LinkedHashMap<String, Warehouse>
    private lateinit var document: Document

    private lateinit var documentNumberText: MaterialEditText
    private lateinit var documentDateText: MaterialEditText
    private lateinit var referenceNumberText: MaterialEditText
    private lateinit var invoiceNumberText: MaterialEditText
    private lateinit var vendorCodeText: MaterialEditText
    private lateinit var vendorNameText: MaterialEditText
    private lateinit var vendorAddressText: MaterialEditText
    private lateinit var warehouseText: MaterialDropdown
    private lateinit var remarkText: MaterialEditText

    companion object {
        const val TAG = "Information"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_info_stock_in, null)

        documentNumberText = view.findViewById(R.id.document_number)
        documentDateText= view.findViewById(R.id.document_date)
        referenceNumberText = view.findViewById(R.id.reference_number)
        invoiceNumberText = view.findViewById(R.id.invoice_number)
        vendorCodeText = view.findViewById(R.id.vendor_code)
        vendorNameText = view.findViewById(R.id.vendor_name)
        vendorAddressText = view.findViewById(R.id.vendor_address)
        warehouseText = view.findViewById(R.id.warehouse)
        remarkText = view.findViewById(R.id.remark)

        warehouseMap = LinkedHashMap<String, Warehouse>()
        parentActivity = activity as ActivityDocument
        // saveDocument writes its values into the object read here.
        document = parentActivity.document
        sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        // ------ Warehouse
        val warehouseList = handlerSQlite.getAllData("warehouse").map {
            Warehouse().populateFromSQLite(handlerSQlite, it)
        }
        for (warehouse in warehouseList) {
            // Keys are names, so two warehouses with the same name leave only one entry. The later
            // row replaces the value but keeps the first key's position. For example, rows A, B,
            // A' give keys A and B, with A mapped to A'.
            warehouseMap[warehouse.warehouse_name] = warehouse
        }
        warehouseText.setDropdownList(ArrayList<String>(warehouseMap.keys))

        // ------ Open Vendor Search
        vendorCodeText.addOnClickListener {
            parentActivity.searchVendor()
            view.clearFocus()
        }

        // This runs after every field is bound, because populateVendor writes into those fields.
        if(vendor != null) {
            populateVendor(vendor)
        }

        // Document already has a number: lock all fields
        if(document.number.isNotEmpty()) {
            documentNumberText.text = document.number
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

        // Use the stored date, or today for a new document
        if(document.date.isNotEmpty()) {
            documentDateText.text = document.date
        } else {
            // A new document defaults to today's date, written as a four-digit year, a two-digit
            // month and a two-digit day joined by hyphens.
            documentDateText.text = sdf.format(Calendar.getInstance().time)
        }

        invoiceNumberText.text = document.invoiceNumber
        referenceNumberText.text = document.referenceNumber

        // The stored code is turned back into a display name. first requires a loaded warehouse
        // with that code and throws NoSuchElementException if none matches.
        if(document.warehouse.warehouse_code.isNotEmpty()) {
            val warehouse = warehouseList.first {
                it.warehouse_code == document.warehouse.warehouse_code
            }
            warehouseText.text = warehouse.warehouse_name
        }

        remarkText.text = document.remark

        return view
    }

    /**
     * Toggles the same fields that the locking block in onCreateView disables, except the document
     * number, which stays disabled once it is shown.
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
     * Can be called again after the view exists to replace the vendor fields. It calls setError
     * with an empty message on the name, address and warehouse fields, but not on the code field.
     */
    fun populateVendor(vendor: Vendor) {
        vendorCodeText.text = vendor.vendor_code
        vendorNameText.text = vendor.vendor_name
        vendorAddressText.text = vendor.address

        vendorCodeText.clearFocus()
        vendorNameText.setError("")
        vendorAddressText.setError("")
        warehouseText.setError("")
    }

    /**
     * Reads document.number at call time, so the number must be assigned to the document before
     * this runs. The field is then shown and disabled.
     */
    fun updateDocumentNumber() {
        documentNumberText.text = document.number
        documentNumberText.visibility = View.VISIBLE
        documentNumberText.setEnable(false)
    }

    /**
     * Every check runs rather than stopping at the first failure, so each empty required field
     * gets its own message, and a single toast covers all of them. Reference number, invoice
     * number and remark are optional and are not checked.
     */
    fun validateInputs(): Boolean {
        var isValid = true

        if(documentDateText.text.isEmpty()) {
            isValid = false
            documentDateText.setError("Please select a document date")
        }

        if (vendorCodeText.text.isEmpty()) {
            isValid = false
            vendorCodeText.setError("Please select vendor code")
        }

        if (vendorNameText.text.isEmpty()) {
            isValid = false
            vendorNameText.setError("Please enter vendor name")
        }

        if(vendorAddressText.text.isEmpty()) {
            isValid = false
            vendorAddressText.setError("Please enter vendor address")
        }

        if (warehouseText.text.isEmpty()) {
            isValid = false
            warehouseText.setError("Please select a warehouse")
        }

        if (!isValid) {
            handlerAlert.setToast("Please enter all required fields")
        }

        return isValid
    }

    /**
     * Call only after validateInputs returns true.
     */
    fun saveDocument() {
        // Document information fields
        document.number = documentNumberText.text
        // The document number is copied from its field as well. The warehouse is resolved from the
        // dropdown text through warehouseMap, so that text must be one of the map's keys,
        // otherwise the non-null assertion throws.
        document.date = documentDateText.text
        document.referenceNumber = referenceNumberText.text
        document.invoiceNumber = invoiceNumberText.text

        // Vendor profile
        document.vendor.vendor_code = vendorCodeText.text
        document.vendor.vendor_name = vendorNameText.text
        document.vendor.address = vendorAddressText.text

        // Warehouse profile
        document.warehouse = warehouseMap[warehouseText.text]!!

        // Remark for document
        document.remark = remarkText.text
    }
}
