/*
 * Runs one screen for creating or viewing a document of the type passed in the intent, with two
 * swipeable pages for header information and stock lines, plus customer search, site search and
 * stock item list screens that slide over them in fragment_container through the back stack. A new
 * document gets its pages at once and starts editable. An opened document is fetched from the
 * server first, gets its pages only afterwards, and stays read-only until the Edit menu item is
 * chosen. Saving validates the information page, copies the footer totals into the shared
 * document, posts it to the add or edit endpoint, and may print it over Bluetooth.
 */
package com.rentanor.modules.invoice.activities

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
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
import com.rentanor.modules.invoice.fragments.FragmentInfo
import com.rentanor.modules.invoice.fragments.FragmentStockItems
import com.rentanor.modules.stock_item.fragments.FragmentStockItemList
import com.rentanor.profiles.Customer
import com.rentanor.profiles.Document
import com.rentanor.profiles.PriceGroup
import com.rentanor.profiles.Site
import com.rentanor.profiles.StockItem
import com.rentanor.profiles.UOM
import com.rentanor.profiles.User

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class ActivityDocument: BaseActivity() {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var totalItemText: TextView
    private lateinit var totalAmountText: TextView
    private lateinit var totalDiscountText: TextView
    private lateinit var actionButton: MaterialButton

    /**
     * True from the start of printDocument until its background job completes; the print menu item
     * will not start a second print while it is set.
     */
    private var isPrinting: Boolean = false

    private lateinit var viewPagerAdapter: ViewPagerAdapter
    /**
     * Read from the required "documentType" intent extra in onCreate and passed along to the
     * printer with the document.
     */
    lateinit var documentType: DocumentType
    /**
     * Starts as a blank document of documentType and is replaced by the intent's "document" extra
     * when one is opened. Both saving and printing read their data from this object.
     */
    lateinit var document: Document
    /**
     * Registered in onCreate but not launched in this class. Its result handler expects a
     * "stockItem" extra, and optionally a "position" extra.
     */
    lateinit var activityLauncher: ActivityResultLauncher<Intent>
    /**
     * Created in onCreate before anything else reads it, so onCreateOptionsMenu and
     * onOptionsItemSelected use it without an initialisation check.
     */
    private lateinit var fragmentCustomerSearch: FragmentSearch<Customer>
    /**
     * Stays null until a customer with at least one site is chosen or passed in.
     */
    private var fragmentSiteSearch: FragmentSearch<Site>? = null
    /**
     * Nullable because the priceGroup setter and onCreate both create new instances of it.
     */
    private var fragmentStockItemList: FragmentStockItemList? = null

    /**
     * True for a new document. False for an opened one until Edit is chosen, and false again after
     * each successful upload.
     */
    var isEdit: Boolean = true
    /**
     * Assigned only in initViewPager. For an opened document it stays uninitialised until the
     * server details arrive.
     */
    private lateinit var fragmentInfo: FragmentInfo
    private lateinit var fragmentStockItems: FragmentStockItems

    var selectedCustomer: Customer? = null
    /**
     * Every assignment, even of the same value, swaps in a new FragmentStockItemList, so the next
     * newDocument call shows that new instance.
     */
    var priceGroup: PriceGroup? = null
        set(value) {
            field = value
            fragmentStockItemList = FragmentStockItemList()
        }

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

        // The first instance; the priceGroup setter does not run for the property's initial null.
        fragmentStockItemList = FragmentStockItemList()

        // The extra is required. Without it the cast of null to the non-null DocumentType throws
        // before the screen is usable.
        documentType = intent.getSerializableExtra("documentType") as DocumentType
        toolbar.title = documentType.displayName
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.icon_more)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        document = Document(documentType = documentType)
        // Built before the customer extra is read because selectedCustomer and the menu code
        // depend on this fragment existing.
        initFragmentCustomerSearch()
        // A customer passed in is preselected, and it reaches FragmentInfo when initViewPager
        // runs.
        if (intent.hasExtra("customer")) {
            selectedCustomer = intent.getSerializableExtra("customer") as Customer
            if (selectedCustomer!!.sites.isNotEmpty()) {
                initFragmentSiteSearch()
            }
        }

        if (intent.hasExtra("document")) {
            document = intent.getSerializableExtra("document") as Document
            // Loads asynchronously, and initViewPager runs only when the load succeeds. The action
            // button is hidden, so its click handler cannot reach the still-uninitialised
            // fragmentInfo.
            retrieveDocumentDetails()
            actionButton.text = "Edit"
            actionButton.visibility = View.GONE
            isEdit = false
        }
        else {
            initViewPager()
        }

        // Registered during onCreate, as AndroidX requires before the activity is started. On
        // RESULT_OK the top back stack entry (the stock item list from newDocument) is popped. The
        // item then either replaces the line at "position" or is appended; the default 0 is never
        // used because the extra's presence is checked first.
        activityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) {
                val data = it.data
                fm.popBackStack()
                if (data != null) {
                    val stockItem = data.getSerializableExtra("stockItem") as StockItem
                    if (data.hasExtra("position")) {
                        val position = data.getIntExtra("position", 0)
                        editStockItem(stockItem, position)
                    }
                    else {
                        addStockItem(stockItem)
                    }
                }
            }
        }

        // Validation failure jumps to page 0 (information), and an empty item list jumps to page 1
        // (stock items). The totals saved are the strings shown in the footer, not recomputed
        // values.
        actionButton.setOnClickListener {
            if (fragmentInfo.validateInputs()) {
                if (document.stockItems.isEmpty()) {
                    viewPager.setCurrentItem(1, true)
                    handlerAlert.setToast("No stock item")
                }
                else {
                    fragmentInfo.saveDocument()
                    document.totalAmount = totalAmountText.text.toString()
                    document.totalItem = totalItemText.text.toString()
                    document.totalDiscountAmount = totalDiscountText.text.toString()
                    uploadDocument()
                }
            }
            else {
                viewPager.setCurrentItem(0, true)
            }
        }
    }

    /**
     * Logs each permission with its grant result; index i of grantResults pairs with index i of
     * permissions.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissions.forEachIndexed { index, permission ->
            Log.d("Permissions", "$permission: ${grantResults[index]}")
        }
        // The dialog appears only for request code 10 when at least one permission was refused.
        if ((grantResults.contains(PackageManager.PERMISSION_DENIED)) && requestCode == 10) {
            // OK only dismisses the dialog, while CANCEL also shows a toast.
            DialogGeneric("Permission", "Please allow Bluetooth permission to connect to the printer.", "OK", { dialog, _ ->
                dialog.dismiss()
            }, "CANCEL", { dialog, _ ->
                dialog.dismiss()
                handlerAlert.setToast("Bluetooth Error")
            }).show(fm, "Dialog Generic")
        }
    }

    /**
     * isVisible is read when the menu is built, so the menu reflects the overlay on screen only as
     * of the last build. Any visible search or stock list overlay gets the single Sync item;
     * otherwise the document menu is shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (fragmentCustomerSearch.isVisible || fragmentSiteSearch?.isVisible == true || fragmentStockItemList?.isVisible == true) {
            menuInflater.inflate(R.menu.toolbar_menu, menu)
            menu.findItem(R.id.action_button).apply {
                icon = ContextCompat.getDrawable(this@ActivityDocument, R.drawable.icon_sync)
                title = "Sync"
                icon!!.setTint(ContextCompat.getColor(this@ActivityDocument, R.color.white))
                isVisible = true
            }
        }
        else {
            menuInflater.inflate(R.menu.document_menu, menu)
            /* Show menu icon instead of just text in android toolbar */
            if (menu is MenuBuilder) {
                menu.setOptionalIconsVisible(true)
            }
            // Edit and print need a saved document, which is recognised by a non-empty number,
            // and its pages, which an opened document gets only once its details load.
            menu.findItem(R.id.edit_button).isVisible = this::fragmentInfo.isInitialized && document.number.isNotEmpty()
            menu.findItem(R.id.print_button).isVisible = this::fragmentInfo.isInitialized && document.number.isNotEmpty()
        }

        // Change the text and Disable buttons if arPosting is "DONE"
        menu.findItem(R.id.edit_button)?.apply {
            if (document.arPosting == "DONE") {
                // Disable the button
                isEnabled = false

                // Change the text of the action button
                actionButton.text = "AR Posted"

                // Set the visibility of the action_button to 0 (VISIBLE)
                actionButton.visibility = View.VISIBLE

                // Set the isEnabled property of actionButton to false
                actionButton.isEnabled = false

                // Change the color of the text to green (Hex: #198754)
                val greenColor = Color.parseColor("#198754")
                actionButton.typeface = Typeface.create("sans-serif", Typeface.BOLD)
                actionButton.setTextColor(greenColor)

                // Change the transparency of the Edit icon
                icon?.apply {
                    // 76 out of 255 leaves the icon at about 30% opacity.
                    alpha = 76  // Adjust the alpha value to control transparency (0-255)
                    // Sets the modified drawable back on the menu item.
                    setIcon(this)
                }
            }
        }

        // Returning true tells the framework to display the menu that was built.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_button -> {
                // Both search screens refresh through retrieveCustomerList, and each clears its
                // loading state and toasts only inside the completion callback.
                if (fragmentCustomerSearch.isVisible) {
                    fragmentCustomerSearch.loading(true)
                    retrieveCustomerList {
                        fragmentCustomerSearch.populate()
                        fragmentCustomerSearch.loading(false)
                        handlerAlert.setToast("Synced")
                    }
                }
                else if (fragmentSiteSearch?.isVisible == true) {
                    // Non-null here because the visibility check above only passes for an existing
                    // fragment.
                    fragmentSiteSearch!!.loading(true)
                    retrieveCustomerList {
                        fragmentSiteSearch!!.populate()
                        fragmentSiteSearch!!.loading(false)
                        handlerAlert.setToast("Synced")
                    }
                }
                else if (fragmentStockItemList?.isVisible == true) {
                    fragmentStockItemList!!.loading(true)
                    // The stock list's populate takes its own callback, so loading ends only after
                    // the list has been refilled.
                    retrieveStockList {
                        fragmentStockItemList!!.populate {
                            fragmentStockItemList!!.loading(false)
                            handlerAlert.setToast("Synced")
                        }
                    }
                }
            }
            R.id.edit_button -> {
                handlerAlert.setToast("Edit Mode")
                // Unlocks both pages and shows the save button. Hiding the item affects only the
                // current menu; a later menu rebuild shows it again while document.number is
                // non-empty.
                isEdit = true
                fragmentInfo.setEdit(true)
                fragmentStockItems.setEdit(true)
                actionButton.visibility = View.VISIBLE
                item.isVisible = false
            }
            R.id.print_button -> {
                // validatePrint may show a toast or leave the information page showing errors, and
                // it runs before the isPrinting check.
                if (validatePrint() && isPrinting == false) {
                    printDocument()
                }
            }
            R.id.printer_setting_button -> {
                // Passes the device's default Bluetooth adapter, read from the system
                // BluetoothManager, to the printer dialog.
                val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val bluetoothAdapter = bluetoothManager.adapter
                DialogPrinter(bluetoothAdapter).show(fm, "Dialog Printer")
            }
            else -> {}
        }

        // Items handled above still return the superclass result rather than true.
        return super.onOptionsItemSelected(item)
    }

    /**
     * The page order matters: index 0 is the information page and index 1 is the stock item page.
     * The action button and newDocument jump to those indices, and the casts below rely on them.
     */
    private fun initViewPager() {
        viewPagerAdapter = ViewPagerAdapter(fm, lifecycle)
        viewPagerAdapter.addFragment(FragmentInfo(selectedCustomer), "Information")
        viewPagerAdapter.addFragment(FragmentStockItems(), "Stock Item(s)")
        viewPagerAdapter.notifyItemRangeInserted(0, 2)
        viewPager.adapter = viewPagerAdapter
        // With only two pages, a limit of 10 keeps both fragments alive while swiping, so each
        // keeps its state.
        viewPager.offscreenPageLimit = 10
        // Tab titles come from the adapter's titles in the order the pages were added.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = viewPagerAdapter.getPageTitle(position)
            viewPager.setCurrentItem(tab.position, true)
        }.attach()

        fragmentInfo = viewPagerAdapter.getFragment(0) as FragmentInfo
        fragmentStockItems = viewPagerAdapter.getFragment(1) as FragmentStockItems
    }

    private fun initFragmentCustomerSearch() {
        // On selection the overlay is closed via onBackPressed, the customer is stored and shown
        // on the information page, and a site search is created only when the customer has sites.
        // If the customer has none, any earlier site search stays in place.
        fragmentCustomerSearch = FragmentSearch(Customer::class.java) { customer ->
            onBackPressed()
            selectedCustomer = customer
            fragmentInfo.populateCustomer(customer)

            if (selectedCustomer!!.sites.isNotEmpty()) {
                initFragmentSiteSearch()
            }
        }
    }

    private fun initFragmentSiteSearch() {
        // Closes the overlay and fills the chosen site into the information page.
        fragmentSiteSearch = FragmentSearch(Site::class.java) { site ->
            onBackPressed()
            fragmentInfo.populateSite(site)
        }
    }

    /**
     * Only the stock item page holds the item list logic; the activity just forwards results from
     * activityLauncher.
     */
    private fun addStockItem(stockItem: StockItem) {
        fragmentStockItems.addStockItem(stockItem)
    }

    private fun editStockItem(stockItem: StockItem, index: Int) {
        fragmentStockItems.editStockItem(stockItem, index)
    }

    /**
     * Opens the stock item list only when the information page validates, so items are chosen
     * after the header is complete.
     */
    fun newDocument() {
        if (fragmentInfo.validateInputs()) {
            fm.beginTransaction().apply {
                setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down)
                replace(R.id.fragment_container, fragmentStockItemList!!)
                addToBackStack("Stock Item List")
                commit()
            }
        }
        else {
            viewPager.setCurrentItem(0, true)
        }
    }

    /**
     * Replaces whatever overlay is in the container and adds a back stack entry, so Back or
     * onBackPressed returns to the pages.
     */
    fun searchCustomer() {
        fm.beginTransaction().apply {
            setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down)
            replace(R.id.fragment_container, fragmentCustomerSearch)
            addToBackStack("Search")
            commit()
        }
    }

    fun searchSite() {
        // Blocks only a selected customer that has no sites. In every other case the site search
        // fragment must already exist for the non-null assertion below.
        if (selectedCustomer != null && selectedCustomer!!.sites.isEmpty()) {
            handlerAlert.setToast("No sites for this customer")
            return
        }
        fm.beginTransaction().apply {
            setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down)
            replace(R.id.fragment_container, fragmentSiteSearch!!)
            addToBackStack("Search")
            commit()
        }
    }

    fun calculateTotals() {
        // Runs as a later message through handler instead of directly. Only the item and amount
        // totals are refreshed; the discount text is not touched here.
        handler.post {
            totalItemText.text = fragmentStockItems.calculateTotalItem()
            totalAmountText.text = fragmentStockItems.calculateTotalAmount()
        }
    }
    /**
     * Sends the username from the stored user file, the session token preference and the document
     * id. result and content are written on the IO dispatcher and read in the completion handler
     * on the UI thread. If the coroutine ends without assigning them, the when sees RESULT_ERROR
     * with an empty message.
     */
    private fun retrieveDocumentDetails() {
        loading(true)
        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject()
        postData.put("user_name", user.username)
        postData.put("session_token", getFromPreference(getString(R.string.session_token)))
        postData.put("id", document.id)

        var result: Int = HandlerApi.RESULT_ERROR
        var content: String = ""

        lifecycleScope.launch(Dispatchers.IO) {
            val results = handlerApi.httpPost("document/invoice/view.php", postData)
            result = results.first
            content = results.second
        }.invokeOnCompletion {
            runOnUiThread {
                when (result) {
                    HandlerApi.RESULT_SUCCESS -> {
                        // getString and getJSONObject throw if a field is missing, so every listed
                        // key is required in a success response.
                        val responseJSON = JSONObject(content).getJSONObject("response")
                        document.id = responseJSON.getString("id")
                        document.number = responseJSON.getString("document_no")
                        document.date = responseJSON.getString("document_date")
                        document.referenceNumber = responseJSON.getString("reference_no")
                        document.remark = responseJSON.getString("remark")
                        document.totalItem = responseJSON.getString("total_quantity")
                        document.totalAmount = responseJSON.getString("total_amount")
                        document.arPosting = responseJSON.getString("ar_posting")

                        // Handle customer object
                        document.customer.code = responseJSON.getString("customer_code")
                        document.customer.name = responseJSON.getString("customer_name")
                        document.customer.address = responseJSON.getString("customer_address")

                        // Handle price_group object
                        document.priceGroup.code = responseJSON.getString("price_group_code")
                        document.priceGroup.name = responseJSON.getString("price_group_name")

                        // Handle stockItem objects
                        val stockItemJSONArray = responseJSON.getJSONArray("stock_item")
                        // Each line starts from the local stock_item row for its code, so locally
                        // stored fields are kept. Name, price, quantity, empty stock and total are
                        // then overwritten with the server's values.
                        for (index in 0 until stockItemJSONArray.length()) {
                            val stockItemJSON = stockItemJSONArray.getJSONObject(index)
                            // Quotes are doubled to keep the values inside the SQL literals
                            val getStockResult = handlerSQLite.getData("code = '${stockItemJSON.getString("stock_code").replace("'", "''")}'", "stock_item")
                            // A stock code with no row in the local stock_item table keeps the line
                            // as the server sent it.
                            val stockItem = getStockResult.firstOrNull()?.let { StockItem().populateFromSQLite(handlerSQLite, it) } ?: StockItem(code = stockItemJSON.getString("stock_code"))
                            stockItem.name = stockItemJSON.getString("stock_name")
                            stockItem.unitPrice = stockItemJSON.getString("unit_price")
                            stockItem.quantity = stockItemJSON.getString("quantity")
                            stockItem.emptyStockCode = stockItemJSON.getString("empty_stock_code")
                            stockItem.emptyStockName = stockItemJSON.getString("empty_stock_name")
                            stockItem.exchangeForEmpty = stockItemJSON.getString("exchange_for_empty")

                            stockItem.totalAmount = stockItemJSON.getString("total_amount")

                            // A unit row must match both the unit code and the line's stock code,
                            // because different stock items can share a unit code.
                            val getUOMResult = handlerSQLite.getData("code = '${stockItemJSON.getString("uom").replace("'", "''")}' and stock_item_code = '${stockItem.code.replace("'", "''")}'", "uom")
                            // As with the stock lookup, a unit with no local UOM row keeps the
                            // server's code.
                            stockItem.uom = getUOMResult.firstOrNull()?.let { UOM().populateFromSQLite(handlerSQLite, it) } ?: UOM(code = stockItemJSON.getString("uom"))

                            // Appends to whatever list the opened document already carried in the
                            // intent.
                            document.stockItems.add(stockItem)
                        }
                        // The pages are built only now so they see the loaded document. The menu
                        // is rebuilt so Edit and Print can appear now that fragmentInfo exists.
                        initViewPager()
                        invalidateOptionsMenu()
                    }
                    HandlerApi.RESULT_ERROR, HandlerApi.RESULT_NO_NETWORK -> handlerAlert.setToast(content)
                    // An expired session returns JSON whose "session" object carries the message
                    // shown before logging out.
                    HandlerApi.RESULT_EXPIRED -> {
                        val sessionJSON = JSONObject(content).getJSONObject("session")
                        val message = sessionJSON.getString("message")
                        handlerAlert.setToast(message)
                        logout(true)
                    }
                }
                // Runs for every result code, so the loading state never stays on after this
                // request.
                loading(false)
            }
        }
    }

    /**
     * The payload uses the same field names that retrieveDocumentDetails reads, but sends no
     * ar_posting, empty stock name or discount total.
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
        postData.put("price_group_code", document.priceGroup.code)
        postData.put("price_group_name", document.priceGroup.name)
        postData.put("remark", document.remark)
        postData.put("total_quantity", document.totalItem)
        postData.put("total_amount", document.totalAmount)

        val stockItemData = JSONArray()
        for (stockItem in document.stockItems) {
            val stockItemJSON = JSONObject()
            stockItemJSON.put("stock_code", stockItem.code)
            stockItemJSON.put("stock_name", stockItem.name)
            stockItemJSON.put("uom", stockItem.uom.code)
            stockItemJSON.put("unit_price", stockItem.unitPrice)
            stockItemJSON.put("quantity", stockItem.quantity)
            stockItemJSON.put("empty_stock_code", stockItem.emptyStockCode)
            stockItemJSON.put("exchange_for_empty", stockItem.exchangeForEmpty)
            // An empty line total is sent as "0.00", never as an empty string.
            stockItemJSON.put("total_amount", if (stockItem.totalAmount.isNotEmpty()) stockItem.totalAmount else "0.00")
            stockItemData.put(stockItemJSON)
        }
        postData.put("stock_item", stockItemData)

        var result: Int = HandlerApi.RESULT_ERROR
        var content: String = ""

        lifecycleScope.launch(Dispatchers.IO) {
            // A document without a number has never been saved: "" selects
            // document/invoice/add.php, and any number selects edit.php.
            val addOrEdit = if (document.number.isNotEmpty()) "edit" else "add"
            val results = handlerApi.httpPost("document/invoice/${addOrEdit}.php", postData)
            result = results.first
            content = results.second
        }.invokeOnCompletion {
            runOnUiThread {
                when (result) {
                    HandlerApi.RESULT_SUCCESS -> {
                        val responseJSON = JSONObject(content).getJSONObject("response")
                        handlerAlert.setToast(responseJSON.getString("message"))
                        // Only a first save stores the server's document_no and header_id. Because
                        // the number is then non-empty, later saves go to edit.php.
                        if (document.number.isEmpty()) {
                            document.number = responseJSON.getString("document_no")
                            document.id = responseJSON.getString("header_id")
                            fragmentInfo.updateDocumentNumber()
                        }
                        // After saving, the screen goes back to read-only and the menu is rebuilt,
                        // which shows Edit and Print again.
                        actionButton.text = "Edit"
                        actionButton.visibility = View.GONE
                        isEdit = false
                        fragmentInfo.setEdit(false)
                        fragmentStockItems.setEdit(false)
                        setSupportActionBar(toolbar)
                        invalidateOptionsMenu()
                        toolbar.setNavigationOnClickListener {
                            onBackPressed()
                        }
                        // With the "YES" preference a successful save prints at once. printDocument
                        // clears loading when it finishes, so it is not cleared here.
                        if (getFromPreference("document_printing") == "YES") {
                            printDocument()
                        }
                        else {
                            loading(false)
                        }
                    }
                    HandlerApi.RESULT_ERROR, HandlerApi.RESULT_NO_NETWORK -> handlerAlert.setToast(content)
                    HandlerApi.RESULT_EXPIRED -> {
                        val sessionJSON = JSONObject(content).getJSONObject("session")
                        val message = sessionJSON.getString("message")
                        handlerAlert.setToast(message)
                        logout(true)
                    }
                }
                // On success the loading state is cleared by the branch above or by printDocument,
                // so only failures clear it here.
                if (result != HandlerApi.RESULT_SUCCESS) {
                    loading(false)
                }
            }
        }
    }

    /**
     * Takes the same snapshot as the save button: the information page is written into the
     * document and the footer strings become the totals. Exceptions from the print job are only
     * printed, so the completion handler still resets isPrinting and loading on the UI thread.
     */
    private fun printDocument() {
        isPrinting = true
        loading(true)
        fragmentInfo.saveDocument()
        document.totalAmount = totalAmountText.text.toString()
        document.totalItem = totalItemText.text.toString()
        document.totalDiscountAmount = totalDiscountText.text.toString()
        // findBluetooth runs on the calling thread before the background print job starts.
        handlerPrint.findBluetooth()
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                handlerPrint.initPrintDocument(document, documentType)
            } catch (e: Exception) {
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
     * Valid only when the information page validates and at least one stock line exists. The item
     * check is skipped when the inputs already failed, so only one failure is reported.
     */
    private fun validatePrint(): Boolean {
        var isValid = fragmentInfo.validateInputs() // Call validateInputs once and store the result

        if (isValid) { // If validateInputs passes, proceed with the rest of the checks
            if (document.stockItems.isEmpty()) {
                handlerAlert.setToast("No stock item")
                isValid = false
            }
        }

        return isValid
    }

}
