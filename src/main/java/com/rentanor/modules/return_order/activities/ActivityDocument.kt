/*
 * Runs the screen for one return order document: a two-page pager with an information page and a
 * stock item page, plus search and stock list fragments swapped into a fragment container with a
 * back stack entry. A new document starts editable and is sent to the server by the action button.
 * An opened one is fetched by id, rebuilt with local SQLite stock and unit data, then shown
 * read-only until the edit menu item is chosen. Each server call runs on the IO dispatcher, keeps
 * its result code and body in locals, and handles them on the UI thread once the coroutine
 * completes.
 */
package com.rentanor.modules.return_order.activities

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
import androidx.activity.result.ActivityResult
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
import com.rentanor.modules.return_order.fragments.FragmentInfo
import com.rentanor.modules.return_order.fragments.FragmentStockItems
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
 * The two pager fragments exist only after initViewPager, so code reached before that (menu
 * building, edit and print) checks isInitialized or relies on the action button being hidden.
 */
class ActivityDocument : BaseActivity() {
    /**
     * Starts as an empty document of the intent's type, and is replaced by the intent's document
     * when one is passed in.
     */
    lateinit var document: Document
    lateinit var documentType: DocumentType
    lateinit var activityLauncher: ActivityResultLauncher<Intent>

    /**
     * True while the document can be changed: true for a new document, false for an opened one
     * until the edit menu item is chosen, and false again after a successful upload.
     */
    var isEdit: Boolean = true

    private lateinit var totalAmountText: TextView
    private lateinit var totalItemText: TextView
    private lateinit var viewPagerAdapter: ViewPagerAdapter
    private lateinit var fragmentStockItems: FragmentStockItems
    private lateinit var fragmentInfo: FragmentInfo
    private lateinit var fragmentStockItemList: FragmentStockItemList
    private lateinit var fragmentCustomerSearch: FragmentSearch<Customer>
    /**
     * Null until a customer with at least one site is chosen, either from the intent or from the
     * customer search.
     */
    private var fragmentSiteSearch: FragmentSearch<Site>? = null
    var selectedCustomer: Customer? = null
    /**
     * Set for the whole print run so a second print menu tap is ignored until the print coroutine
     * completes.
     */
    private var isPrinting: Boolean = false

    private lateinit var toolbar: MaterialToolbar
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var actionButton: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document)
        toolbar = findViewById(R.id.toolbar)
        tabLayout = findViewById(R.id.tab_layout)
        viewPager = findViewById(R.id.viewpager)
        totalItemText = findViewById(R.id.total_item)
        totalAmountText = findViewById(R.id.total_amount)
        actionButton = findViewById(R.id.action_button)

        // The intent must carry a documentType extra, since the cast of a missing extra throws
        // before any view is set up.
        documentType = intent.getSerializableExtra("documentType") as DocumentType

        toolbar.title = documentType.displayName
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.icon_more)
        fragmentStockItemList = FragmentStockItemList()

        // The toolbar must be the action bar before menus are built, because onCreateOptionsMenu
        // inflates into it.
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        document = Document(documentType = documentType)

        // Created before the customer extra is read so the search fragment exists however the
        // customer is later picked.
        initFragmentCustomerSearch()
        if (intent.hasExtra("customer")) {
            selectedCustomer = intent.getSerializableExtra("customer") as Customer
            // A customer with no sites gets no site search fragment, so searchSite then shows the
            // no-sites toast instead.
            if (selectedCustomer!!.sites.isNotEmpty()) initFragmentSiteSearch()
        }

        // An opened document builds its pager only after its details arrive, so fragmentInfo stays
        // uninitialized and the action button stays hidden until then.
        if (intent.hasExtra("document")) {
            document = intent.getSerializableExtra("document") as Document
            retrieveDocumentDetails()
            actionButton.text = "Edit"
            actionButton.visibility = View.GONE
            isEdit = false
        }
        else initViewPager()

        // Registered in onCreate so the launcher exists before the activity starts. The returned
        // stock item replaces the line at the returned position if one is given, or is appended
        // otherwise.
        activityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data: Intent? = result.data
                // Pops the top back stack entry, such as the stock item list, before the returned
                // item reaches the stock item page.
                fm.popBackStack()

                if (data != null) {
                    val stockItem = data.getSerializableExtra("stockItem") as StockItem
                    if (data.hasExtra("position")) {
                        val position = data.getIntExtra("position", 0)
                        editStockItem(stockItem, position)
                    } else {
                        addStockItem(stockItem)
                    }
                }
            }
        }

        actionButton.setOnClickListener {
            // The order of checks sends the user to the page with the problem: invalid information
            // opens page 0, and an empty item list opens page 1.
            if (fragmentInfo.validateInputs()) {
                if (document.stockItems.isEmpty()) {
                    viewPager.setCurrentItem(1, true)
                    handlerAlert.setToast("No stock item")
                } else {
                    fragmentInfo.saveDocument()
                    // Totals are copied from the on-screen text, so they hold whatever
                    // calculateTotals last wrote there.
                    document.totalAmount = totalAmountText.text.toString()
                    document.totalItem = totalItemText.text.toString()
                    uploadDocument()
                }
            } else viewPager.setCurrentItem(0, true)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Logs each permission with its grant result, where 0 means granted and -1 means denied.
        permissions.forEachIndexed { index, permission ->
            Log.d("Permissions", "$permission: ${grantResults[index]}")
        }

        when {
            // Only denials are handled, and only for request code 10. Any other code or a full
            // grant does nothing here.
            grantResults.contains(PackageManager.PERMISSION_DENIED) -> {
                when (requestCode) {
                    10 -> {
                        DialogGeneric(
                            "Permission",
                            "Please allow Bluetooth permission to connect to the printer.",
                            "OK",
                            { dialog, _ ->
                                dialog.dismiss()
                            },
                            "CANCEL",
                            { dialog, _ ->
                                dialog.dismiss()
                                // Only the cancel button reports the failure. OK just closes the
                                // dialog.
                                handlerAlert.setToast("Bluetooth Error")
                            }
                        ).show(fm, "Dialog Generic")
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val isSiteSearchVisible = fragmentSiteSearch?.isVisible ?: false
        // The stock item list is created in onCreate, so the isInitialized check only guards
        // against menu creation before that.
        val isStockItemListVisible = this::fragmentStockItemList.isInitialized && fragmentStockItemList.isVisible

        // While any search or list fragment is showing, the menu holds just a sync button that
        // refreshes that fragment's data.
        if (fragmentCustomerSearch.isVisible || isSiteSearchVisible || isStockItemListVisible) {
            menuInflater.inflate(R.menu.toolbar_menu, menu)
            val menuButton = menu.findItem(R.id.action_button)!!
            menuButton.icon =
                ContextCompat.getDrawable(this@ActivityDocument, R.drawable.icon_sync)
            menuButton.title = "Sync"
            menuButton.icon!!.setTint(ContextCompat.getColor(this@ActivityDocument, R.color.white))
            menuButton.isVisible = true
        } else {
            menuInflater.inflate(R.menu.document_menu, menu)
            if (menu is MenuBuilder) menu.setOptionalIconsVisible(true)
            // An opened document has its number before its pages, which edit and print need.
            val editButton = menu.findItem(R.id.edit_button)!!
            // The document number is set by retrieveDocumentDetails for an opened document, or by
            // the first successful upload of a new one.
            editButton.isVisible = this::fragmentInfo.isInitialized && document.number.isNotEmpty()

            val printButton = menu.findItem(R.id.print_button)!!
            printButton.isVisible = this::fragmentInfo.isInitialized && document.number.isNotEmpty()
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_button -> {
                if (fragmentCustomerSearch.isVisible) {
                    fragmentCustomerSearch.loading(true)
                    // Both the customer and the site searches are refreshed from the customer
                    // list, and each one repopulates and clears its spinner only after the list
                    // returns.
                    retrieveCustomerList {
                        fragmentCustomerSearch.populate()
                        fragmentCustomerSearch.loading(false)
                        handlerAlert.setToast("Synced")
                    }
                } else if (fragmentSiteSearch?.isVisible == true) {
                    fragmentSiteSearch!!.loading(true)
                    retrieveCustomerList {
                        fragmentSiteSearch!!.populate()
                        fragmentSiteSearch!!.loading(false)
                        handlerAlert.setToast("Synced")
                    }
                } else if (this::fragmentStockItemList.isInitialized && fragmentStockItemList.isVisible) {
                    fragmentStockItemList.loading(true)
                    retrieveStockList {
                        // The stock list clears its loading state in populate's callback rather
                        // than right after the call.
                        fragmentStockItemList.populate {
                            fragmentStockItemList.loading(false)
                            handlerAlert.setToast("Synced")
                        }
                    }
                }
            }
            R.id.edit_button -> {
                // Edit mode unlocks both pages and shows the action button, which then uploads
                // through edit.php because the document already has a number.
                handlerAlert.setToast("Edit Mode")
                isEdit = true
                fragmentInfo.setEdit(true)
                fragmentStockItems.setEdit(true)
                actionButton.visibility = View.VISIBLE
                // Hides only this menu instance's item. A later invalidateOptionsMenu shows it
                // again while the document has a number.
                item.isVisible = false
            }
            R.id.print_button -> {
                // Printing needs valid information and at least one item, and it is skipped while
                // an earlier print is still running.
                if (validatePrint() && !isPrinting) printDocument()
            }
            R.id.printer_setting_button -> {
                val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
                val bluetoothAdapter = bluetoothManager.adapter

                // The dialog receives the device's default Bluetooth adapter from the system
                // BluetoothManager.
                DialogPrinter(bluetoothAdapter).show(fm, "Dialog Printer")
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initViewPager() {
        viewPagerAdapter = ViewPagerAdapter(fm, lifecycle)
        viewPagerAdapter.addFragment(FragmentInfo(selectedCustomer), "Information")
        viewPagerAdapter.addFragment(FragmentStockItems(), "Stock Item(s)")
        // Tells the adapter that pages 0 and 1 were added before it is attached to the pager.
        viewPagerAdapter.notifyItemRangeInserted(0, 2)
        viewPager.adapter = viewPagerAdapter
        // A limit above the page count keeps both pages alive off screen, so their views persist
        // when the user switches tabs.
        viewPager.offscreenPageLimit = 10

        // Tab titles come from the adapter's page titles, so the first tab reads "Information" and
        // the second reads "Stock Item(s)".
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = viewPagerAdapter.getPageTitle(position)
            viewPager.setCurrentItem(tab.position, true)
        }.attach()

        // The page indexes must match the order of addFragment above: 0 is information and 1 is
        // stock items.
        fragmentInfo = viewPagerAdapter.getFragment(0) as FragmentInfo
        fragmentStockItems = viewPagerAdapter.getFragment(1) as FragmentStockItems
    }

    private fun initFragmentCustomerSearch() {
        // Choosing a customer closes the search, fills the information page and, if the customer
        // has sites, builds a new site search.
        fragmentCustomerSearch =
            FragmentSearch(Customer::class.java) { customer ->
                onBackPressed()
                selectedCustomer = customer
                fragmentInfo.populateCustomer(customer)

                if (selectedCustomer!!.sites.isNotEmpty()) initFragmentSiteSearch()
            }
    }

    private fun initFragmentSiteSearch() {
        fragmentSiteSearch = FragmentSearch(Site::class.java) { site ->
            onBackPressed()
            // The chosen site only fills the information page. selectedCustomer is left unchanged.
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
        // The stock item list opens only when the information page is valid. Otherwise the pager
        // jumps to that page so the errors can be seen.
        if (fragmentInfo.validateInputs()) {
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
        } else viewPager.setCurrentItem(0, true)
    }

    fun searchCustomer() {
        // The back stack entry lets onBackPressed in the search callbacks close the search again.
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

    fun searchSite() {
        // A null selectedCustomer skips the no-sites toast, and the !! below then needs
        // fragmentSiteSearch to have been created already.
        if (selectedCustomer != null && selectedCustomer!!.sites.isEmpty()) {
            handlerAlert.setToast("No sites for this customer")
        } else {
            fm.beginTransaction()
                .setCustomAnimations(
                    R.anim.slide_up,
                    R.anim.slide_down,
                    R.anim.slide_up,
                    R.anim.slide_down
                )
                .replace(R.id.fragment_container, fragmentSiteSearch!!)
                .addToBackStack("Search")
                .commit()
        }
    }

    fun calculateTotals() {
        // The update is posted to the handler, so the text views change after the current work
        // finishes rather than during it.
        handler.post {
            totalItemText.text = fragmentStockItems.calculateTotalItem()
            totalAmountText.text = fragmentStockItems.calculateTotalAmount()
        }
    }

    private fun retrieveDocumentDetails() {
        // Loading is cleared only at the end of the completion block, whatever the result.
        loading(true)

        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject()
        postData.put("user_name", user.username)
        postData.put("session_token", getFromPreference(getString(R.string.session_token)))
        postData.put("id", document.id)

        // Defaults seen by the completion block if the coroutine ends without assigning them, for
        // example by cancellation, which also reaches invokeOnCompletion.
        var result = HandlerApi.RESULT_ERROR
        var content = ""
        lifecycleScope.launch(Dispatchers.IO) {
            val response = handlerApi.httpPost("document/return_order/view.php", postData)
            result = response.first
            content = response.second
        }.invokeOnCompletion {
            // The completion callback can run on the IO thread, so all UI and document changes are
            // moved to the main thread.
            runOnUiThread {
                when (result) {
                    // For errors and no network, the raw response body is shown as the toast text.
                    HandlerApi.RESULT_ERROR, HandlerApi.RESULT_NO_NETWORK -> handlerAlert.setToast(content)
                    HandlerApi.RESULT_EXPIRED -> {
                        // An expired session response must carry a session object with a message,
                        // otherwise JSON parsing throws here.
                        val sessionJSON = JSONObject(content).getJSONObject("session")
                        val message = sessionJSON.getString("message")
                        handlerAlert.setToast(message)
                        logout(true)
                    }
                    HandlerApi.RESULT_SUCCESS -> {
                        val responseJSON = JSONObject(content).getJSONObject("response")

                        // Every key is read with getString, so a response missing any of these
                        // fields throws and leaves the document partly filled.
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
                        for (i in 0 until stockItemJSONArray.length()) {
                            val stockItemJSON = stockItemJSONArray.getJSONObject(i)
                            // Single quotes are doubled so the values stay inside the SQL string literals
                            val stockItemResult = handlerSQLite.getData("code = '${stockItemJSON.getString("stock_code").replace("'", "''")}'", "stock_item")
                            // A code missing from the local stock table keeps the line as the server sent it
                            val stockItem = stockItemResult.firstOrNull()?.let { StockItem().populateFromSQLite(handlerSQLite, it) } ?: StockItem(code = stockItemJSON.getString("stock_code"))
                            stockItem.name = stockItemJSON.getString("stock_name")
                            stockItem.quantity = stockItemJSON.getString("quantity")
                            stockItem.totalAmount = stockItemJSON.getString("total_amount")
                            // Units are matched on both their own code and the item's code. For
                            // example, unit "BOX" on item "A1" queries code = 'BOX' and
                            // stock_item_code = 'A1'.
                            val uomResult = handlerSQLite.getData("code = '${stockItemJSON.getString("uom").replace("'", "''")}' and stock_item_code = '${stockItem.code.replace("'", "''")}'", "uom")
                            stockItem.uom = uomResult.firstOrNull()?.let { UOM().populateFromSQLite(handlerSQLite, it) } ?: UOM(code = stockItemJSON.getString("uom"))
                            // Lines are appended to any items the passed-in document already held.
                            document.stockItems.add(stockItem)
                        }
                        // The pager is built only now, so its pages start from the fully loaded
                        // document.
                        initViewPager()
                        // Rebuilding the menu makes edit and print appear, now that fragmentInfo
                        // exists and the number is set.
                        invalidateOptionsMenu()
                    }
                }
                loading(false)
            }
        }
    }

    private fun uploadDocument() {
        loading(true)

        // The request carries the same user name and session token as the details request, plus
        // the whole header and every line.
        val user = handlerFiles.readFile("user", User::class.java)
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
        postData.put("device_id", user.id)

        val stockItemData = JSONArray()
        document.stockItems.forEach {
            val stockItemJSON = JSONObject()
            stockItemJSON.put("stock_code", it.code)
            stockItemJSON.put("stock_name", it.name)
            stockItemJSON.put("uom", it.uom.code)
            stockItemJSON.put("quantity", it.quantity)
            // An item with an empty total is sent as "0.00". Other fields are sent as stored.
            stockItemJSON.put("total_amount", it.totalAmount.ifEmpty { "0.00" })

            stockItemData.put(stockItemJSON)
        }
        postData.put("stock_item", stockItemData)

        var result = HandlerApi.RESULT_ERROR
        var content = ""
        lifecycleScope.launch(Dispatchers.IO) {
            // An empty document number means the server has never stored this document, so it goes
            // to add.php. Once it has a number it goes to edit.php.
            val addOrEdit = if (document.number.isNotEmpty()) "edit" else "add"
            val response = handlerApi.httpPost("document/return_order/$addOrEdit.php", postData)
            result = response.first
            content = response.second
        }.invokeOnCompletion {
            runOnUiThread {
                when (result) {
                    HandlerApi.RESULT_ERROR, HandlerApi.RESULT_NO_NETWORK -> handlerAlert.setToast(content)
                    HandlerApi.RESULT_EXPIRED -> {
                        val sessionJSON = JSONObject(content).getJSONObject("session")
                        val message = sessionJSON.getString("message")
                        handlerAlert.setToast(message)
                        logout(true)
                    }
                    HandlerApi.RESULT_SUCCESS -> {
                        val responseJSON = JSONObject(content).getJSONObject("response")

                        handlerAlert.setToast(responseJSON.getString("message"))

                        // Only the first save returns a number and header id. They are stored so
                        // that later saves take the edit path and printing is allowed.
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
                        // Setting the action bar again before invalidateOptionsMenu rebuilds the
                        // menu, so edit and print now show. The navigation listener is then set
                        // again.
                        setSupportActionBar(toolbar)
                        invalidateOptionsMenu()
                        toolbar.setNavigationOnClickListener {
                            onBackPressed()
                        }

                        // With automatic printing on, the spinner stays up and printDocument's
                        // completion clears it instead.
                        if (getFromPreference("document_printing") == "YES") {
                            printDocument()

                        } else loading(false)
                    }
                }
                // Every result other than success clears the spinner here, because only the
                // success branch handles loading itself.
                if (result != HandlerApi.RESULT_SUCCESS) loading(false)
            }
        }
    }

    private fun printDocument() {
        // Set before any work so that the print menu check sees the print as running at once.
        isPrinting = true

        loading(true)

        // The document is refreshed from the information page and the on-screen totals, so unsaved
        // edits are printed too.
        fragmentInfo.saveDocument()
        document.totalAmount = totalAmountText.text.toString()
        document.totalItem = totalItemText.text.toString()
        handlerPrint.findBluetooth()

        lifecycleScope.launch(Dispatchers.IO) {
            // Print failures are only logged. The completion block still runs and clears the
            // loading and printing flags.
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

    private fun validatePrint(): Boolean {
        // Information is checked first. The no-item toast appears only when the information is
        // already valid.
        var isValid = fragmentInfo.validateInputs()

        if (isValid && document.stockItems.isEmpty()) {
            handlerAlert.setToast("No stock item")
            isValid = false
        }

        return isValid
    }
}
