/*
 * Runs one cash sales document: it creates a new one, or loads a saved one from the server, then
 * edits, uploads and prints it. A new document builds its two pages (information and stock items)
 * at once. An opened one fetches its header and lines first, then builds the pages read-only.
 * Stock lines come back as activity results and go to FragmentStockItems. Slide-up overlays handle
 * the customer search and the stock item list. Saving copies the footer totals into the shared
 * document, posts it to the add or edit endpoint, locks editing and may print at once.
 * fragmentInfo and fragmentStockItems exist only after initViewPager, so anything that touches
 * them needs that call first.
 */
package com.rentanor.modules.cash_bill.activities

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.DatabaseUtils
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.rentanor.R
import com.rentanor.enums.DocumentType
import com.rentanor.handlers.HandlerApi
import com.rentanor.main.activities.BaseActivity
import com.rentanor.main.adapters.ViewPagerAdapter
import com.rentanor.main.dialogs.DialogGeneric
import com.rentanor.main.dialogs.DialogPrinter
import com.rentanor.main.fragments.FragmentSearch
import com.rentanor.modules.cash_bill.fragments.FragmentInfo
import com.rentanor.modules.cash_bill.fragments.FragmentStockItems
import com.rentanor.modules.stock_item.fragments.FragmentStockItemList
import com.rentanor.profiles.Customer
import com.rentanor.profiles.Document
import com.rentanor.profiles.PaymentMode
import com.rentanor.profiles.StockItem
import com.rentanor.profiles.UOM
import com.rentanor.profiles.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one mutable Document that the load, the information page (through saveDocument), the
 * footer totals and the upload all read and write.
 */
class ActivityDocument : BaseActivity() {
    /**
     * Starts as an empty document of the requested type. For an opened document it is replaced by
     * the intent's document, and retrieveDocumentDetails then fills in its fields and lines.
     */
    lateinit var document: Document
    lateinit var documentType: DocumentType
    var selectedCustomer: Customer? = null
    /**
     * True for a new document. False after an opened document loads or an upload succeeds. The
     * edit menu item sets it true again.
     */
    var isEdit: Boolean = true
    /**
     * Receives a chosen or edited stock item from another activity. The presence of a "position"
     * extra decides between editing an existing line and adding a new one.
     */
    lateinit var activityLauncher: ActivityResultLauncher<Intent>

    private lateinit var toolbar: MaterialToolbar
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var totalItemText: TextView
    private lateinit var totalAmountText: TextView
    private lateinit var actionButton: MaterialButton
    private lateinit var viewPagerAdapter: ViewPagerAdapter
    private lateinit var fragmentInfo: FragmentInfo
    private lateinit var fragmentStockItems: FragmentStockItems
    private lateinit var fragmentCustomerSearch: FragmentSearch<Customer>
    private lateinit var fragmentStockItemList: FragmentStockItemList
    /**
     * Set by printDocument and cleared when its job completes, so the print menu item cannot start
     * a second job while one runs.
     */
    private var isPrinting: Boolean = false
    private lateinit var totalDiscountText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document)

        toolbar = findViewById(R.id.toolbar)
        tabLayout = findViewById(R.id.tab_layout)
        viewPager = findViewById(R.id.viewpager)
        totalItemText = findViewById(R.id.total_item)
        totalAmountText = findViewById(R.id.total_amount)
        totalDiscountText = findViewById(R.id.total_discount)
        actionButton = findViewById(R.id.action_button)

        // The launching intent must carry a DocumentType under "documentType". The non-null cast
        // fails without it.
        documentType = intent.getSerializableExtra("documentType") as DocumentType
        toolbar.title = documentType.displayName
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.icon_more)
        setSupportActionBar(toolbar)

        fragmentStockItemList = FragmentStockItemList()

        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Default empty document. It is replaced below when the intent carries an existing one.
        document = Document(documentType = documentType)

        // Created before the customer extra is read. Its selection callback uses fragmentInfo, so
        // it only works once initViewPager has run.
        initFragmentCustomerSearch()
        if (intent.hasExtra("customer")) {
            selectedCustomer = intent.getSerializableExtra("customer") as Customer
        }

        // For an opened document the pages wait for the server reply. The action button stays
        // hidden until the edit menu item reveals it.
        if (intent.hasExtra("document")) {
            document = intent.getSerializableExtra("document") as Document
            retrieveDocumentDetails()
            actionButton.text = "Edit"
            actionButton.visibility = View.GONE
            isEdit = false
        } else {
            initViewPager()
        }

        // Registered here in onCreate because the result API must be registered before the
        // activity starts.
        activityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                val intent: Intent? = result.data
                // Pops the top back-stack entry, such as the stock item list pushed by
                // newDocument, before the returned line is applied.
                fm.popBackStack()

                intent?.also {
                    val stockItem: StockItem = it.getSerializableExtra("stockItem") as StockItem

                    // hasExtra is checked first, so the default of 0 is never used for an edit.
                    if (it.hasExtra("position")) {
                        val position = it.getIntExtra("position", 0)
                        editStockItem(stockItem, position)
                    } else {
                        addStockItem(stockItem)
                    }
                }
            }
        }

        // Checks run in order. An invalid information page jumps to page 0, and no lines jumps to
        // page 1. Only then are the page fields saved and the footer texts copied as displayed, so
        // the uploaded totals are the strings calculateTotals last put on screen.
        actionButton.setOnClickListener {
            if (fragmentInfo.validateInputs()) {
                if (document.stockItems.isEmpty()) {
                    viewPager.setCurrentItem(1, true)
                    handlerAlert.setToast("No stock item")
                } else {
                    fragmentInfo.saveDocument()
                    document.totalAmount = totalAmountText.text.toString()
                    document.totalItem = totalItemText.text.toString()
                    document.totalDiscountAmount = totalDiscountText.text.toString()

                    uploadDocument()
                }
            } else {
                viewPager.setCurrentItem(0, true)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Logs every permission in the reply with its grant code.
        permissions.forEachIndexed { index, permission ->
            Log.d("Permissions", "$permission: ${grantResults[index]}")
        }

        // Only request code 10 with at least one denied permission shows the dialog. Both buttons
        // dismiss it, and cancel also shows a toast.
        if (grantResults.contains(PackageManager.PERMISSION_DENIED) && requestCode == 10) {
            DialogGeneric(
                "Permission",
                "Please allow Bluetooth permission to connect to the printer.",
                "OK",
                { dialog, _ -> dialog.dismiss() },
                "CANCEL",
                { dialog, _ ->
                    dialog.dismiss()
                    handlerAlert.setToast("Bluetooth Error")
                }
            ).show(fm, "Dialog Generic")
        }
    }

    /**
     * Picks one of two menus. While the customer search or stock item list overlay is visible, the
     * toolbar shows only a white sync icon. Otherwise it shows the document menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (fragmentCustomerSearch.isVisible() ||
            (this::fragmentStockItemList.isInitialized && fragmentStockItemList.isVisible())
        ) {
            menuInflater.inflate(R.menu.toolbar_menu, menu)

            val syncButton: MenuItem = menu.findItem(R.id.action_button)!!
            syncButton.setIcon(ContextCompat.getDrawable(this, R.drawable.icon_sync))
            syncButton.title = "Sync"
            syncButton.icon.setTint(ContextCompat.getColor(this, R.color.white))
            syncButton.isVisible = true
            return true
        }

        menuInflater.inflate(R.menu.document_menu, menu)

        // Lets the document menu's overflow entries show their icons. This setting exists only on
        // the MenuBuilder implementation.
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }

        val editButton = menu.findItem(R.id.edit_button)!!
        // Edit and print appear only once the document has a number and its pages, which are set
        // after a successful upload or load; an opened document has its number before its pages.
        editButton.isVisible = this::fragmentInfo.isInitialized && document.number.isNotEmpty()

        val printButton = menu.findItem(R.id.print_button)!!
        printButton.isVisible = this::fragmentInfo.isInitialized && document.number.isNotEmpty()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Sync acts on whichever overlay is visible. The customer search is checked first and
            // returns early, so the two never sync together.
            R.id.action_button -> {
                if (fragmentCustomerSearch.isVisible()) {
                    fragmentCustomerSearch.loading(true)

                    // Once the cash customer list is refreshed, the search list is repopulated and
                    // its spinner stopped.
                    retrieveCashCustomerList {
                        fragmentCustomerSearch.populate()
                        fragmentCustomerSearch.loading(false)
                        handlerAlert.setToast("Synced")
                    }
                    return super.onOptionsItemSelected(item)
                }

                if (this::fragmentStockItemList.isInitialized && fragmentStockItemList.isVisible()) {
                    fragmentStockItemList.loading(true)
                    // The stock list's loading flag is cleared only in populate's callback, after
                    // the list is redrawn.
                    retrieveStockList {
                        fragmentStockItemList.populate {
                            fragmentStockItemList.loading(false)
                            handlerAlert.setToast("Synced")
                        }
                    }
                }
            }

            // Unlocks both pages and shows the save button. Because the document already has a
            // number, the next save goes to the edit endpoint. The item hides itself until the
            // menu is rebuilt.
            R.id.edit_button -> {
                handlerAlert.setToast("Edit Mode")
                isEdit = true
                fragmentInfo.setEdit(true)
                fragmentStockItems.setEdit(true)
                actionButton.visibility = View.VISIBLE
                item.isVisible = false
            }

            R.id.print_button -> {
                // Needs valid inputs, at least one line, and no print already running.
                if (validatePrint() && !isPrinting)
                    printDocument()
            }

            R.id.printer_setting_button -> {
                // Hands the device's Bluetooth adapter from the system BluetoothManager to the
                // printer selection dialog.
                val bluetoothManager =
                    getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val bluetoothAdapter: BluetoothAdapter = bluetoothManager.adapter
                DialogPrinter(bluetoothAdapter).show(fm, "Dialog Printer")
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * FragmentInfo takes selectedCustomer when it is built, so the customer must be set before
     * this runs. That is why onCreate reads the customer extra first and the load sets
     * selectedCustomer before calling it.
     */
    private fun initViewPager() {
        viewPagerAdapter = ViewPagerAdapter(fm, lifecycle)
        viewPagerAdapter.addFragment(FragmentInfo(selectedCustomer), "Information")
        viewPagerAdapter.addFragment(FragmentStockItems(), "Stock Item(s)")
        // Announces the two pages just added, at positions 0 and 1.
        viewPagerAdapter.notifyItemRangeInserted(0, 2)

        viewPager.adapter = viewPagerAdapter
        // A limit well above the page count keeps both pages alive. Their views can then be
        // validated and saved while the other tab is showing.
        viewPager.offscreenPageLimit = 10

        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = viewPagerAdapter.getPageTitle(position)
            viewPager.setCurrentItem(tab.position, true)
        }.attach()

        // Index casts depend on the order of the addFragment calls above: information is 0, stock
        // items is 1.
        fragmentInfo = viewPagerAdapter.getFragment(0) as FragmentInfo
        fragmentStockItems = viewPagerAdapter.getFragment(1) as FragmentStockItems
    }

    private fun initFragmentCustomerSearch() {
        // On selection, the overlay is closed with onBackPressed, the customer stored and the
        // information page filled from it.
        fragmentCustomerSearch = FragmentSearch(Customer::class.java) {
            onBackPressed()
            selectedCustomer = it
            fragmentInfo.populateCustomer(it)
        }
    }

    private fun addStockItem(stockItem: StockItem) {
        fragmentStockItems.addStockItem(stockItem)
    }

    private fun editStockItem(stockItem: StockItem, position: Int) {
        fragmentStockItems.editStockItem(stockItem, position)
    }

    /**
     * The stock item list opens only when the information page is valid. Otherwise the pager
     * returns to the information page.
     */
    fun newDocument() {
        if (fragmentInfo.validateInputs()) {
            // The same slide animations serve entering, leaving and the pop back, and the
            // back-stack entry lets back or popBackStack close the list.
            fm.beginTransaction()
                .setCustomAnimations(
                    R.anim.slide_up,
                    R.anim.slide_down,
                    R.anim.slide_up,
                    R.anim.slide_down
                )
                .replace(R.id.fragment_container, fragmentStockItemList)
                .addToBackStack("Stock Item List")
                .commit()
        } else {
            viewPager.setCurrentItem(0, true)
        }
    }

    /**
     * Opens the customer search as a back-stack overlay with no validation first.
     */
    fun searchCustomer() {
        fm.beginTransaction()
            .setCustomAnimations(
                R.anim.slide_up,
                R.anim.slide_down,
                R.anim.slide_up,
                R.anim.slide_down
            )
            .replace(R.id.fragment_container, fragmentCustomerSearch)
            .addToBackStack("Search")
            .commit()
    }

    /**
     * Posted through the activity's handler instead of run inline. The three footer texts are
     * computed by FragmentStockItems and stay strings all the way into the upload.
     */
    fun calculateTotals() {
        handler.post {
            totalItemText.text = fragmentStockItems.calculateTotalItem()
            totalAmountText.text = fragmentStockItems.calculateTotalAmount()
            totalDiscountText.text = fragmentStockItems.calculateTotalDiscount()
        }
    }

    /**
     * Sends the username, session token and document id. The reply is written to result and
     * content on the IO dispatcher and read on the UI thread once the job completes.
     */
    private fun retrieveDocumentDetails() {
        loading(true)

        val user = handlerFiles.readFile("user", User::class.java)

        val postData = JSONObject()
        postData.put("user_name", user.username)
        postData.put("session_token", getFromPreference(getString(R.string.session_token)))
        postData.put("id", document.id)

        // If httpPost throws, the job still completes. result stays RESULT_ERROR, so the error
        // branch shows a toast with the empty content.
        var result: Int = HandlerApi.RESULT_ERROR
        var content: String = ""
        lifecycleScope.launch(Dispatchers.IO) {
            val response: Pair<Int, String> = handlerApi.httpPost(
                "document/cash_sales/view.php",
                postData
            )
            result = response.first
            content = response.second
        }.invokeOnCompletion {
            runOnUiThread {
                when (result) {
                    HandlerApi.RESULT_ERROR, HandlerApi.RESULT_NO_NETWORK -> {
                        handlerAlert.setToast(content)
                    }

                    // An expired session shows the server's session message and then logs out.
                    HandlerApi.RESULT_EXPIRED -> {
                        val errorJSON =
                            JSONObject(content).getJSONObject("session")

                        val message = errorJSON.getString("message")

                        handlerAlert.setToast(message)
                        logout(true)
                    }

                    HandlerApi.RESULT_SUCCESS -> {
                        val saleJSON = JSONObject(content).getJSONObject("response")
                        document.id = saleJSON.getString("id")
                        document.number = saleJSON.getString("document_no")
                        document.date = saleJSON.getString("document_date")
                        document.referenceNumber = saleJSON.getString("reference_no")
                        document.remark = saleJSON.getString("remark")
                        document.totalItem = saleJSON.getString("total_quantity")
                        document.totalDiscountAmount = saleJSON.getString("total_discount")
                        document.totalAmount = saleJSON.getString("total_amount")
                        document.customer.code = saleJSON.getString("customer_code")
                        document.customer.name = saleJSON.getString("customer_name")
                        document.customer.address = saleJSON.getString("customer_address")
                        // Set before initViewPager so FragmentInfo is built with the loaded
                        // customer.
                        selectedCustomer = document.customer

                        // sqlEscapeString quotes the code, so CASH becomes 'CASH' in the where
                        // clause. Unlike the lookups below, this one has no fallback: first()
                        // needs a matching local row.
                        val paymentModeSQLiteResult = handlerSQLite.getData(
                            "code = ${DatabaseUtils.sqlEscapeString(saleJSON.getString("payment_mode"))}",
                            "payment_mode"
                        )
                        document.paymentMode = PaymentMode().populateFromSQLite(
                            handlerSQLite,
                            paymentModeSQLiteResult.first()
                        )

                        val stockItemsJSON = saleJSON.getJSONArray("stock_item")
                        // The half-open range visits each index once, and an empty array leaves
                        // the document with no lines.
                        for (i in 0..<stockItemsJSON.length()) {
                            val stockItemJSON: JSONObject = stockItemsJSON.getJSONObject(i)

                            // Each line is rebuilt from the local stock item row, then overwritten
                            // with the server's name, price, quantity and discounts, so the saved
                            // sale wins over current master data. A code with no local row keeps
                            // the line as the server sent it.
                            val stockItemSQLiteResult = handlerSQLite.getData(
                                "code = ${DatabaseUtils.sqlEscapeString(stockItemJSON.getString("stock_code"))}",
                                "stock_item"
                            )

                            val stockItem = stockItemSQLiteResult.firstOrNull()?.let {
                                StockItem().populateFromSQLite(handlerSQLite, it)
                            } ?: StockItem(code = stockItemJSON.getString("stock_code"))
                            stockItem.name = stockItemJSON.getString("stock_name")
                            stockItem.unitPrice = stockItemJSON.getString("unit_price")
                            stockItem.quantity = stockItemJSON.getString("quantity")
                            stockItem.discountPercentage = stockItemJSON.getString("discount_percentage")
                            stockItem.discountAmount = stockItemJSON.getString("discount_amount")
                            stockItem.totalDiscountAmount = stockItemJSON.getString("total_discount")
                            stockItem.totalAmount = stockItemJSON.getString("total_amount")

                            // Units are matched on both the unit code and the line's item code,
                            // because a unit belongs to an item. With no local row, the line gets
                            // a bare UOM with only the code.
                            val uomSQLiteResult = handlerSQLite.getData(
                                "code = ${DatabaseUtils.sqlEscapeString(stockItemJSON.getString("uom"))} and stock_item_code = ${DatabaseUtils.sqlEscapeString(stockItem.code)}",
                                "uom"
                            )

                            stockItem.uom = uomSQLiteResult.firstOrNull()?.let {
                                UOM().populateFromSQLite(handlerSQLite, it)
                            } ?: UOM(code = stockItemJSON.getString("uom"))

                            document.stockItems.add(stockItem)
                        }

                        // Built only after the lines are loaded, so FragmentInfo and
                        // FragmentStockItems start from the complete document; the menu then
                        // offers edit and print.
                        initViewPager()
                        invalidateOptionsMenu()
                    }
                }

                // Runs after every branch, so the spinner always stops.
                loading(false)
            }
        }
    }

    /**
     * Sends the header fields and every line in one request. user_device_id takes the user's id.
     */
    private fun uploadDocument() {
        loading(true)

        val user = handlerFiles.readFile("user", User::class.java)

        val postData = JSONObject()
        postData.put("user_name", user.username)
        postData.put("session_token", getFromPreference(getString(R.string.session_token)))
        postData.put("id", document.id)
        postData.put("document_no", document.number)
        postData.put("document_date", document.date)
        postData.put("reference_no", document.referenceNumber)
        postData.put("customer_code", document.customer.code)
        postData.put("customer_name", document.customer.name)
        postData.put("customer_address", document.customer.address)
        postData.put("remark", document.remark)
        postData.put("total_quantity", document.totalItem)
        postData.put("total_discount", document.totalDiscountAmount)
        postData.put("total_amount", document.totalAmount)
        postData.put("user_device_id", user.id)
        postData.put("payment_mode", document.paymentMode.code)

        val stockItemData = JSONArray()
        for (stockItem in document.stockItems) {
            val stockItemJSON = JSONObject()

            stockItemJSON.put("stock_code", stockItem.code)
            stockItemJSON.put("stock_name", stockItem.name)
            stockItemJSON.put("uom", stockItem.uom.code)
            stockItemJSON.put("unit_price", stockItem.unitPrice)
            stockItemJSON.put("quantity", stockItem.quantity)
            // Blank discount and total fields go out as "0.00". A line with no discount sends
            // discount_percentage, discount_amount and total_discount all as "0.00".
            stockItemJSON.put("discount_percentage", stockItem.discountPercentage.ifEmpty { "0.00" })
            stockItemJSON.put("discount_amount", stockItem.discountAmount.ifEmpty { "0.00" })
            stockItemJSON.put("total_discount", stockItem.totalDiscountAmount.ifEmpty { "0.00" })
            stockItemJSON.put("total_amount", stockItem.totalAmount.ifEmpty { "0.00" })

            stockItemData.put(stockItemJSON)
        }
        postData.put("stock_item", stockItemData)

        var result: Int = HandlerApi.RESULT_ERROR
        var content: String = ""
        lifecycleScope.launch(Dispatchers.IO) {
            // An empty number means the document was never saved, so it goes to add.php. After the
            // first success the number is set, and later saves go to edit.php.
            val addOrEdit = if (document.number.isNotEmpty()) "edit" else "add"

            val response: Pair<Int, String> = handlerApi.httpPost(
                "document/cash_sales/$addOrEdit.php",
                postData
            )

            result = response.first
            content = response.second
        }.invokeOnCompletion {
            runOnUiThread {
                when (result) {
                    HandlerApi.RESULT_ERROR, HandlerApi.RESULT_NO_NETWORK -> {
                        handlerAlert.setToast(content)
                    }

                    HandlerApi.RESULT_EXPIRED -> {
                        val errorJSON =
                            JSONObject(content).getJSONObject("session")

                        val message = errorJSON.getString("message")

                        handlerAlert.setToast(message)
                        logout(true)
                    }

                    HandlerApi.RESULT_SUCCESS -> {
                        val responseJSON = JSONObject(content).getJSONObject("response")
                        handlerAlert.setToast(responseJSON.getString("message"))

                        // Only a new document takes its number and header id from the reply.
                        // updateDocumentNumber then shows the number on the information page.
                        if (document.number.isEmpty()) {
                            val documentNo = responseJSON.getString("document_no")
                            val headerId = responseJSON.getString("header_id")

                            document.number = documentNo
                            document.id = headerId

                            fragmentInfo.updateDocumentNumber()
                        }

                        // After any successful save, both pages lock and the save button hides.
                        // Rebuilding the menu reveals edit and print now that the number is set.
                        actionButton.text = "Edit"
                        actionButton.visibility = View.GONE
                        isEdit = false
                        fragmentInfo.setEdit(false)
                        fragmentStockItems.setEdit(false)
                        setSupportActionBar(toolbar)
                        invalidateOptionsMenu()
                        // The back listener is set again after setSupportActionBar, since binding
                        // the toolbar as the action bar can replace its navigation click handling.
                        toolbar.setNavigationOnClickListener { onBackPressed() }

                        // Auto-print runs when the "document_printing" preference equals "YES".
                        // printDocument keeps the spinner up and clears it when printing ends, so
                        // loading(false) runs here only when not printing.
                        val isAutoPrint =
                            getFromPreference("document_printing") == "YES"
                        if (isAutoPrint) {
                            printDocument()
                        } else {
                            loading(false)
                        }
                    }
                }

                // Every non-success result stops the spinner here.
                if (result != HandlerApi.RESULT_SUCCESS) {
                    loading(false)
                }
            }
        }
    }

    /**
     * Before printing, it saves the page fields and copies the footer totals into the document, so
     * the printout matches the screen. Bluetooth is located on the UI thread, and the print job
     * runs on the IO dispatcher.
     */
    private fun printDocument() {
        isPrinting = true
        loading(true)

        fragmentInfo.saveDocument()
        document.totalAmount = totalAmountText.text.toString()
        document.totalItem = totalItemText.text.toString()
        document.totalDiscountAmount = totalDiscountText.text.toString()

        handlerPrint.findBluetooth()
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                handlerPrint.initPrintDocument(document, documentType)
            } catch (e: Exception) {
                // A print failure is only logged. The completion block below still clears
                // isPrinting and the spinner.
                e.printStackTrace()
            }
        }.invokeOnCompletion {
            runOnUiThread {
                isPrinting = false
                loading(false)
            }
        }
    }

    /**
     * Makes the same checks as the save button, without switching pages, and returns whether
     * printing may go ahead.
     */
    private fun validatePrint(): Boolean {
        var isValid = fragmentInfo.validateInputs()

        if (isValid) {
            if (document.stockItems.isEmpty()) {
                handlerAlert.setToast("No stock item")
                isValid = false
            }
        }

        return isValid
    }
}
