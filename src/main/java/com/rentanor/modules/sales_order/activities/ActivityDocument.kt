/*
 * Shows one sales document screen. The screen has a two-page pager, with header and customer
 * details on the first page and stock item lines on the second, plus totals and one action button.
 * A new document gets its pager at once. An existing one is first fetched from the server and
 * matched against the local stock and unit tables, and only then gets its pager; it opens
 * read-only until Edit is chosen. Customer, site and stock list screens are pushed over the pager
 * as back-stack fragments, and the toolbar menu switches between a Sync item for those screens and
 * the document's Edit, Print and printer settings. Saving posts the whole document to the add or
 * edit endpoint and may print it afterwards, keeping the loading state up until each network or
 * print job ends.
 */
package com.rentanor.modules.sales_order.activities

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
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
import com.rentanor.modules.sales_order.fragments.FragmentInfo
import com.rentanor.modules.sales_order.fragments.FragmentStockItems
import com.rentanor.modules.stock_item.fragments.FragmentStockItemList
import com.rentanor.profiles.Customer
import com.rentanor.profiles.Document
import com.rentanor.profiles.Site
import com.rentanor.profiles.StockItem
import com.rentanor.profiles.UOM
import com.rentanor.profiles.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The load, save and print paths all read and write the one document record; the activity reaches
 * the pages only through fragmentInfo and fragmentStockItems.
 */
class ActivityDocument : BaseActivity() {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var totalItemText: TextView
    private lateinit var totalAmountText: TextView
    private lateinit var actionButton: MaterialButton
    private var totalDiscountText: TextView? = null

    /**
     * Set from the customer extra or by a pick in the customer search, and null until one of those
     * happens; it is handed to FragmentInfo when the pager is built.
     */
    var selectedCustomer: Customer? = null
    lateinit var document: Document
    lateinit var documentType: DocumentType

    private lateinit var viewPagerAdapter: ViewPagerAdapter
    /**
     * Assigned only in initViewPager, so for an opened document it stays uninitialized until the
     * details load succeeds; the menu checks isInitialized before relying on it.
     */
    private lateinit var fragmentInfo: FragmentInfo
    private lateinit var fragmentStockItems: FragmentStockItems
    private lateinit var fragmentCustomerSearch: FragmentSearch<Customer>
    /**
     * Built only when the chosen customer has at least one site, which is why later uses check
     * isInitialized first.
     */
    private lateinit var fragmentSiteSearch: FragmentSearch<Site>

    internal lateinit var fragmentStockItemList: FragmentStockItemList

    lateinit var activityLauncher: ActivityResultLauncher<Intent>
    /**
     * Stops a second print from the menu while one is running; it is cleared in the print job's
     * completion block.
     */
    private var isPrinting = false
    /**
     * False while an opened or just-saved document is read-only; the Edit menu item sets it back
     * to true.
     */
    var isEdit = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_document)

        toolbar = findViewById(R.id.toolbar)
        tabLayout = findViewById(R.id.tab_layout)
        viewPager = findViewById(R.id.viewpager)
        totalItemText = findViewById(R.id.total_item)
        totalAmountText = findViewById(R.id.total_amount)
        actionButton = findViewById(R.id.action_button)

        // The caller must pass documentType, because without it this cast fails and the screen
        // cannot open.
        documentType = intent.getSerializableExtra("documentType") as DocumentType
        toolbar.title = documentType.displayName
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.icon_more)

        fragmentStockItemList = FragmentStockItemList()

        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // Starts as a blank document of this type and is replaced below when the intent carries an
        // existing one.
        document = Document(documentType = documentType)

        initFragmentCustomerSearch()

        if (intent.hasExtra("customer")) {
            selectedCustomer = intent.getSerializableExtra("customer") as Customer
            // Site search is set up only for a customer that has sites, and searchSite relies on
            // that.
            if (selectedCustomer!!.sites.isNotEmpty()) {
                initFragmentSiteSearch()
            }
        }

        // An existing document defers the pager until retrieveDocumentDetails succeeds, hides the
        // action button and starts read-only; the Edit menu item reverses all three.
        if (intent.hasExtra("document")) {
            document = intent.getSerializableExtra("document") as Document
            retrieveDocumentDetails()
            actionButton.text = "Edit"
            actionButton.visibility = View.GONE
            isEdit = false
        } else {
            initViewPager()
        }

        // Receives a stock item back from a launched screen. A position extra means the item
        // replaces the row at that index; without one, the item is appended to the list.
        activityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val resultIntent = result.data
                // The top back-stack entry is popped first, so the screen lying over the pager
                // closes before the item is applied.
                fm.popBackStack()
                resultIntent?.let {
                    val stockItem = it.getSerializableExtra("stockItem") as StockItem
                    if (it.hasExtra("position")) {
                        val position = it.getIntExtra("position", 0)
                        editStockItem(stockItem, position)
                    } else {
                        addStockItem(stockItem)
                    }
                }
            }
        }

        // Saving needs valid header inputs and at least one item. A header failure jumps to the
        // Information page, and an empty list jumps to the Stock Item(s) page.
        actionButton.setOnClickListener {
            if (fragmentInfo.validateInputs()) {
                if (document.stockItems.isEmpty()) {
                    // document must have at least one item
                    viewPager.setCurrentItem(1, true)
                    handlerAlert.setToast("No stock item")
                } else {
                    // The header fields and the totals shown on screen are copied into document
                    // before upload, so the posted values match what the user sees.
                    fragmentInfo.saveDocument()
                    document.totalAmount = totalAmountText.text.toString()
                    document.totalItem = totalItemText.text.toString()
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

        // Logs each permission with its grant code, which is 0 for granted and -1 for denied.
        permissions.forEachIndexed { index, permission ->
            Log.d("Permissions", "$permission: ${grantResults[index]}")
        }

        // Only request code 10, the Bluetooth request, shows a dialog.
        if (grantResults.contains(PackageManager.PERMISSION_DENIED)) {
            // means permission denied
            if (requestCode == 10) {
                // Both buttons close the dialog, and only CANCEL adds the error toast.
                DialogGeneric(
                    "Permission",
                    "Please allow Bluetooth permission to connect to the printer.",
                    "OK",
                    { dialog, which -> dialog.dismiss() },
                    "CANCEL",
                    { dialog, which ->
                        dialog.dismiss()
                        handlerAlert.setToast("Bluetooth Error")
                    }
                ).show(fm, "Dialog Generic")
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // While a search or stock list fragment is showing, the toolbar carries only a Sync item;
        // otherwise the document menu is used.
        return if (fragmentCustomerSearch.isVisible
            || (this::fragmentSiteSearch.isInitialized && fragmentSiteSearch.isVisible)
            || (this::fragmentStockItemList.isInitialized && fragmentStockItemList.isVisible)) {

            menuInflater.inflate(R.menu.toolbar_menu, menu)

            val syncButton = menu.findItem(R.id.action_button)
            syncButton.icon = ContextCompat.getDrawable(this, R.drawable.icon_sync)
            syncButton.title = "Sync"
            // The sync icon is tinted white.
            syncButton.icon!!.setTint(ContextCompat.getColor(this, R.color.white))
            syncButton.isVisible = true

            true
        } else {

            menuInflater.inflate(R.menu.document_menu, menu)
            // MenuBuilder is what allows icons to show beside the overflow entries.
            if (menu is MenuBuilder) {
                menu.setOptionalIconsVisible(true)
            }

            // An opened order has its number before its pages, which Edit and Print need.
            val editButton: MenuItem = menu.findItem(R.id.edit_button)
            editButton.isVisible = this::fragmentInfo.isInitialized && document.number.isNotEmpty()

            val printButton: MenuItem = menu.findItem(R.id.print_button)
            printButton.isVisible = this::fragmentInfo.isInitialized && document.number.isNotEmpty()

            true
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_button -> {
                // Sync acts on whichever list screen is visible, and it shows that screen's
                // spinner until the refresh callback runs.
                if (fragmentCustomerSearch.isVisible) {

                    fragmentCustomerSearch.loading(true)

                    retrieveCustomerList {

                        fragmentCustomerSearch.populate()
                        fragmentCustomerSearch.loading(false)
                        handlerAlert.setToast("Synced")

                    }

                } else if (this::fragmentSiteSearch.isInitialized && fragmentSiteSearch.isVisible) {

                    fragmentSiteSearch.loading(true)

                    // The site list is refreshed through the customer list fetch, and the site
                    // search is then repopulated from it.
                    retrieveCustomerList {

                        fragmentSiteSearch.populate()
                        fragmentSiteSearch.loading(false)
                        handlerAlert.setToast("Synced")

                    }

                } else if (this::fragmentStockItemList.isInitialized && fragmentStockItemList.isVisible) {

                    fragmentStockItemList.loading(true)

                    retrieveStockList {

                        // Repopulating the stock list is itself asynchronous, so the spinner and
                        // toast wait for its callback.
                        fragmentStockItemList.populate {
                            fragmentStockItemList.loading(false)
                            handlerAlert.setToast("Synced")
                        }

                    }

                }

            }
            R.id.edit_button -> {

                handlerAlert.setToast("Edit Mode")

                // Edit unlocks both pages and shows the save button again; the Edit item hides
                // itself until the next menu rebuild.
                isEdit = true
                fragmentInfo.setEdit(true)
                fragmentStockItems.setEdit(true)

                actionButton.visibility = View.VISIBLE

                item.isVisible = false

            }
            R.id.print_button -> {

                // validatePrint checks the header and the items, and isPrinting stops a second job
                // from starting while one is running.
                if (validatePrint() && !isPrinting) {

                    printDocument()

                }

            }
            R.id.printer_setting_button -> {

                // The printer dialog is given the device's Bluetooth adapter, taken from the
                // system Bluetooth service.
                val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
                val bluetoothAdapter = bluetoothManager.adapter
                DialogPrinter(bluetoothAdapter)
                    .show(fm, "Dialog Printer")

            }
        }
        // Every branch falls through to the base handler, and its result is returned.
        return super.onOptionsItemSelected(item)
    }

    private fun initViewPager() {
        // Both pages are added in order, so index 0 is FragmentInfo and index 1 is
        // FragmentStockItems; the casts at the end depend on that order.
        viewPagerAdapter = ViewPagerAdapter(fm, lifecycle)

        viewPagerAdapter.addFragment(FragmentInfo(selectedCustomer), "Information")
        viewPagerAdapter.addFragment(FragmentStockItems(), "Stock Item(s)")

        viewPagerAdapter.notifyItemRangeInserted(0, 2)

        viewPager.adapter = viewPagerAdapter
        // With only two pages, a limit of 10 keeps both pages alive once they are created, so the
        // held references stay valid while the user switches tabs.
        viewPager.offscreenPageLimit = 10

        TabLayoutMediator(tabLayout, viewPager) { tab, pos ->
            tab.text = viewPagerAdapter.getPageTitle(pos)
            viewPager.setCurrentItem(tab.position, true)
        }.attach()

        // From here on the activity talks to the pages only through these two references, which
        // are taken from the adapter after adding.
        fragmentInfo = viewPagerAdapter.getFragment(0) as FragmentInfo
        fragmentStockItems = viewPagerAdapter.getFragment(1) as FragmentStockItems
    }

    private fun initFragmentCustomerSearch() {
        // On a pick, the search screen is closed first and the customer then fills the Information
        // page; a customer with sites also gets a fresh site search.
        fragmentCustomerSearch = FragmentSearch(Customer::class.java) { customer ->
            onBackPressed()

            selectedCustomer = customer
            fragmentInfo.populateCustomer(selectedCustomer!!)
            if (selectedCustomer!!.sites.isNotEmpty()) {
                initFragmentSiteSearch()
            }
        }
    }

    private fun initFragmentSiteSearch() {
        // A picked site closes the search screen and fills the site fields on the Information
        // page.
        fragmentSiteSearch = FragmentSearch(Site::class.java) { site ->
            onBackPressed()

            fragmentInfo.populateSite(site)
        }
    }

    private fun addStockItem(stockItem: StockItem) {
        fragmentStockItems.addStockItem(stockItem)
    }

    private fun editStockItem(stockItem: StockItem, position: Int) {
        fragmentStockItems.editStockItem(stockItem, position)
    }

    fun newDocument() {
        // The stock list opens only after the header is valid; otherwise the user is sent to the
        // Information page.
        if (fragmentInfo.validateInputs()) {
            val fragmentTransaction = fm.beginTransaction()
            fragmentTransaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down,
                R.anim.slide_up, R.anim.slide_down)
            fragmentTransaction.replace(R.id.fragment_container, fragmentStockItemList)
                .addToBackStack("Stock Item List")
                .commit()
        } else {
            viewPager.setCurrentItem(0, true)
        }
    }

    fun searchCustomer() {
        val fragmentTransaction = fm.beginTransaction()
        fragmentTransaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down,
            R.anim.slide_up, R.anim.slide_down)
        fragmentTransaction
            .replace(R.id.fragment_container, fragmentCustomerSearch)
            .addToBackStack("Search")
            .commit()
    }

    fun searchSite() {
        // A selected customer with no sites gets a toast instead of the site search.
        if (selectedCustomer != null && selectedCustomer!!.sites.isEmpty()) {
            handlerAlert.setToast("No sites for this customer")
            return
        }
        val fragmentTransaction = fm.beginTransaction()
        fragmentTransaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down,
            R.anim.slide_up, R.anim.slide_down)
        fragmentTransaction
            .replace(R.id.fragment_container, fragmentSiteSearch)
            .addToBackStack("Search")
            .commit()
    }

    fun calculateTotals() {
        // Handler.post queues the update instead of running it now, so both totals are computed
        // after the current call returns.
        handler.post {
            totalItemText.text = fragmentStockItems.calculateTotalItem()
            totalAmountText.text = fragmentStockItems.calculateTotalAmount()
        }
    }

    private fun retrieveDocumentDetails() {
        loading(true)

        // The stored username and session token go with the request to identify the session.
        val user: User = handlerFiles.readFile("user", User::class.java)

        val postData = JSONObject()

        postData.put("user_name", user.username)
        postData.put("session_token", getFromPreference(getString(R.string.session_token)))
        postData.put("id", document.id)

        // These are written on the IO thread and read only in the completion block, after the
        // coroutine has finished.
        var result = HandlerApi.RESULT_ERROR
        var content = ""

        lifecycleScope.launch(Dispatchers.IO) {

            // Fetches the document by the id that came with the intent.
            val response = handlerApi.httpPost("document/sales_order/view.php", postData)

            result = response.first
            content = response.second

        }.invokeOnCompletion {

            // The completion block may run off the main thread, so the results are applied on the
            // UI thread.
            runOnUiThread {

                when (result) {
                    HandlerApi.RESULT_NO_NETWORK -> {
                        handlerAlert.setToast(content)
                    }

                    // An expired session carries its text under session.message; the message is
                    // shown and the user is then logged out.
                    HandlerApi.RESULT_EXPIRED -> {
                        val responseJSON = JSONObject(content)
                        val session = responseJSON.getJSONObject("session")
                        val errorMessage = session.getString("message")
                        handlerAlert.setToast(errorMessage)
                        logout(true)
                    }
                    HandlerApi.RESULT_ERROR -> {
                        handlerAlert.setToast(content)
                    }

                    HandlerApi.RESULT_SUCCESS -> {

                        // getString needs every key to be present, because org.json throws
                        // JSONException for a missing one.
                        val responseJSON = JSONObject(content).getJSONObject("response")

                        document.id = responseJSON.getString("id")
                        document.number = responseJSON.getString("document_no")
                        document.date = responseJSON.getString("document_date")
                        document.remark = responseJSON.getString("remark")
                        document.billingMode = responseJSON.getString("billing_mode")
                        document.totalItem = responseJSON.getString("total_quantity")
                        document.totalAmount = responseJSON.getString("total_amount")
                        document.customer.code = responseJSON.getString("customer_code")
                        document.customer.name = responseJSON.getString("customer_name")
                        document.customer.address = responseJSON.getString("customer_address")
                        document.customer.telephone = responseJSON.getString("telephone")
                        document.customer.mobilePhone = responseJSON.getString("mobile_phone")
                        document.site.code = responseJSON.getString("site_code")
                        document.site.name = responseJSON.getString("site_name")
                        document.site.address = responseJSON.getString("site_address")

                        val stockItemJSONArray = responseJSON.getJSONArray("stock_item")
                        // Each server line is matched to the local stock table by code. For
                        // example, the code O'Hara is queried as code = 'O''Hara'.
                        for (i in 0 until stockItemJSONArray.length()) {
                            val stockItemJSON = stockItemJSONArray.getJSONObject(i)
                            // quotes are doubled so the values stay inside the SQL string literals
                            val stockItemResult = handlerSQLite.getData("code = '" + stockItemJSON.getString("stock_code").replace("'", "''") + "'", "stock_item")
                            // A code missing from the local stock table keeps the line as the server sent it
                            val stockItem = stockItemResult.firstOrNull()?.let { StockItem().populateFromSQLite(handlerSQLite, it) } ?: StockItem(code = stockItemJSON.getString("stock_code"))
                            // Name, quantity and amount always come from the server, even when a
                            // local record was found.
                            stockItem.name = stockItemJSON.getString("stock_name")
                            stockItem.quantity = stockItemJSON.getString("quantity")
                            stockItem.totalAmount = stockItemJSON.getString("total_amount")

                            // The unit lookup is limited to this stock item's code as well as the
                            // unit code. A miss keeps a unit that holds only the server's code.
                            val uomResult = handlerSQLite.getData("code = '" + stockItemJSON.getString("uom").replace("'", "''") + "' and stock_item_code = '" + stockItem.code.replace("'", "''") + "'", "uom")
                            stockItem.uom = uomResult.firstOrNull()?.let { UOM().populateFromSQLite(handlerSQLite, it) } ?: UOM(code = stockItemJSON.getString("uom"))

                            document.stockItems.add(stockItem)
                        }

                        // The pager is built only on success, so a failed load leaves the screen
                        // with no tabs and a menu without Edit or Print; the rebuilt menu offers
                        // them now.
                        initViewPager()
                        invalidateOptionsMenu()

                    }

                }

                // Loading is cleared after every outcome of the fetch.
                loading(false)

            }

        }
    }

    /**
     * Posts the whole document, header and lines, to the server. On success it switches the screen
     * to read-only and may print.
     */
    private fun uploadDocument() {
        loading(true)

        val user: User = handlerFiles.readFile("user", User::class.java)

        val postData = JSONObject()

        postData.put("user_name", user.username)
        postData.put("session_token", getFromPreference(getString(R.string.session_token)))
        postData.put("id", document.id)
        postData.put("document_no", document.number)
        postData.put("document_date", document.date)
        postData.put("billing_mode", document.billingMode)
        postData.put("customer_code", document.customer.code)
        postData.put("customer_name", document.customer.name)
        postData.put("customer_address", document.customer.address)
        postData.put("telephone", document.customer.telephone)
        postData.put("mobile_phone", document.customer.mobilePhone)
        postData.put("site_code", document.site.code)
        postData.put("site_name", document.site.name)
        postData.put("site_address", document.site.address)
        postData.put("remark", document.remark)
        postData.put("total_quantity", document.totalItem)
        postData.put("total_amount", document.totalAmount)
        // The device_id field is filled from the stored user's id.
        postData.put("device_id", user.id)

        val stockItemData = JSONArray()
        document.stockItems.forEach { stockItem ->
            val stockItemJSON = JSONObject()
            stockItemJSON.put("stock_code", stockItem.code)
            stockItemJSON.put("stock_name", stockItem.name)
            stockItemJSON.put("uom", stockItem.uom.code)
            stockItemJSON.put("quantity", stockItem.quantity)
            // A line with no amount is sent as "0.00". For example, an empty string becomes
            // "0.00", while "12.50" is sent unchanged.
            stockItemJSON.put("total_amount", stockItem.totalAmount.ifEmpty { "0.00" })
            stockItemData.put(stockItemJSON)
        }
        postData.put("stock_item", stockItemData)

        var result = HandlerApi.RESULT_ERROR
        var content = ""

        lifecycleScope.launch(Dispatchers.IO) {

            // A document with no number has never been saved and goes to add.php. Once the server
            // has assigned a number, later saves go to edit.php.
            val addOrEdit = if (document.number.isNotEmpty()) "edit" else "add"
            val response = handlerApi.httpPost("document/sales_order/$addOrEdit.php", postData)

            result = response.first
            content = response.second

        }.invokeOnCompletion {

            runOnUiThread {

                when (result) {
                    HandlerApi.RESULT_NO_NETWORK -> {
                        handlerAlert.setToast(content)
                    }

                    HandlerApi.RESULT_EXPIRED -> {
                        val responseJSON = JSONObject(content)
                        val session = responseJSON.getJSONObject("session")
                        val errorMessage = session.getString("message")
                        handlerAlert.setToast(errorMessage)
                        logout(true)
                    }
                    HandlerApi.RESULT_ERROR -> {
                        handlerAlert.setToast(content)
                    }

                    HandlerApi.RESULT_SUCCESS -> {

                        val responseJSON = JSONObject(content).getJSONObject("response")

                        val responseMessage = responseJSON.getString("message")
                        handlerAlert.setToast(responseMessage)

                        // Only a first save returns a new number and header id. Storing them here
                        // sends later saves down the edit path.
                        if (document.number.isEmpty()) {
                            val documentNo = responseJSON.getString("document_no")
                            val headerId = responseJSON.getString("header_id")
                            document.number = documentNo
                            document.id = headerId
                            fragmentInfo.updateDocumentNumber()
                        }

                        actionButton.text = "Edit"
                        actionButton.visibility = View.GONE

                        isEdit = false
                        fragmentInfo.setEdit(false)
                        fragmentStockItems.setEdit(false)

                        // The toolbar is reset and the menu rebuilt, so Edit and Print appear now
                        // that the number is set.
                        setSupportActionBar(toolbar)
                        invalidateOptionsMenu()
                        toolbar.setNavigationOnClickListener {
                            onBackPressed()
                        }

                        // With printing turned on, printDocument takes over the loading state and
                        // clears it when the print job ends.
                        if (getFromPreference("document_printing") == "YES") {
                            printDocument()
                        } else {
                            loading(false)
                        }

                    }

                }

                // Failed outcomes clear loading here; the success branch has already cleared it or
                // handed it to printDocument.
                if (result != HandlerApi.RESULT_SUCCESS) {
                    loading(false)
                }

            }

        }
    }

    private fun printDocument() {
        // The flag and loading are set before any work starts, and both are reset only in the
        // completion block.
        isPrinting = true

        loading(true)

        // The header fields and on-screen totals are copied into document so the printout matches
        // the screen.
        fragmentInfo.saveDocument()
        document.totalAmount = totalAmountText.text.toString()
        document.totalItem = totalItemText.text.toString()
        handlerPrint.findBluetooth()

        lifecycleScope.launch(Dispatchers.IO) {
            // Print errors are only logged, and the completion block still clears loading and the
            // flag.
            try {
                handlerPrint.initPrintDocument(document, documentType)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.invokeOnCompletion {

            runOnUiThread {

                loading(false)
                isPrinting = false

            }

        }
    }

    /**
     * Runs the same checks as saving but does not move between pages.
     */
    private fun validatePrint(): Boolean {
        var isValid = fragmentInfo.validateInputs()

        if (isValid && document.stockItems.isEmpty()) {
            handlerAlert.setToast("No stock item")
            isValid = false
        }

        return isValid
    }

}
