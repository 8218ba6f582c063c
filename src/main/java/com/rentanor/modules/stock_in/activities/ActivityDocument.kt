/*
 * Shows a stock-in document in two pager tabs, an information form and a stock item list, and
 * sends it to the server. A new document gets its pages at once and starts editable. An existing
 * document passed in the intent is fetched in full first, and its pages are built only after that
 * succeeds; it then stays read-only until Edit is chosen. Stock items chosen in a launched
 * activity come back through activityLauncher and go to the items page. Saving posts the whole
 * document with the totals shown in the footer, returns to read-only, and prints when the
 * document_printing preference is "YES".
 */
package com.rentanor.modules.stock_in.activities

import android.annotation.SuppressLint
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
import com.rentanor.main.fragments.FragmentSearch
import com.rentanor.modules.stock_in.fragments.FragmentInfo
import com.rentanor.modules.stock_in.fragments.FragmentStockItems
import com.rentanor.modules.stock_item.fragments.FragmentStockItemList
import com.rentanor.profiles.Document
import com.rentanor.profiles.Site
import com.rentanor.profiles.StockItem
import com.rentanor.profiles.UOM
import com.rentanor.profiles.User
import com.rentanor.profiles.Vendor
import com.rentanor.profiles.Warehouse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ActivityDocument : BaseActivity() {
    /**
     * Replaced by the intent's "document" extra when one is present, then filled in by
     * retrieveDocumentDetails. It is the one object that uploadDocument and printDocument read
     * from.
     */
    lateinit var document: Document
    /**
     * Set to true when printDocument starts and back to false on the UI thread once its background
     * job completes.
     */
    private var isPrinting = false
    lateinit var documentType: DocumentType
    /**
     * Taken from the "vendor" extra or from a vendor search pick. It reaches FragmentInfo through
     * its constructor only when the pager is built, so a later pick goes to the page through
     * populateVendor instead.
     */
    var selectedVendor: Vendor? = null

    /**
     * Registered in onCreate, which is needed because the Activity Result API allows registration
     * only before the activity is started.
     */
    lateinit var activityLauncher: ActivityResultLauncher<Intent>
    /**
     * Created at the end of onCreate; newDocument dereferences it with !!, so newDocument must not
     * run before onCreate finishes.
     */
    private var fragmentStockItemList: FragmentStockItemList? = null

    private var fragmentSiteSearch: FragmentSearch<Site>? = null
    private lateinit var fragmentVendorSearch: FragmentSearch<Vendor>
    /**
     * fragmentInfo and fragmentStockItems are assigned only in initViewPager. For an existing
     * document that happens only after a successful detail request, so nothing that reads them may
     * run before then.
     */
    private lateinit var fragmentInfo: FragmentInfo
    private lateinit var fragmentStockItems: FragmentStockItems

    private lateinit var viewPagerAdapter: ViewPagerAdapter
    private lateinit var toolbar: MaterialToolbar
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var actionButton: MaterialButton
    private lateinit var totalItemText: TextView
    private lateinit var totalAmountText: TextView

    /**
     * True for a new document. Set to false after an existing document loads or after a successful
     * upload, and back to true when Edit is chosen.
     */
    var isEdit = true

    @SuppressLint("InflateParams", "SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_document)

        toolbar = findViewById(R.id.toolbar)
        tabLayout = findViewById(R.id.tab_layout)
        viewPager = findViewById(R.id.viewpager)
        actionButton = findViewById(R.id.action_button)
        totalItemText = findViewById(R.id.total_item)
        totalAmountText = findViewById(R.id.total_amount)

        // The caller must supply the "documentType" extra; a missing extra makes this cast of null
        // to a non-null type throw.
        documentType = intent.getSerializableExtra("documentType") as DocumentType

        toolbar.title = documentType.displayName
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.icon_more)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // An empty document of the given type, used as is for a new document.
        document = Document(documentType = documentType)

        // Built before anything else because onCreateOptionsMenu reads
        // fragmentVendorSearch.isVisible without checking whether it is initialized.
        initFragmentVendorSearch()
        if (intent.hasExtra("vendor")) selectedVendor = intent.getSerializableExtra("vendor") as Vendor
        // For an existing document the pager is not built here; retrieveDocumentDetails builds it
        // after the server reply.
        if (intent.hasExtra("document")) {
            document = intent.getSerializableExtra("document") as Document
            retrieveDocumentDetails()
            // A document whose stockPosting is "DONE" refuses editing and disables the item.
            // Otherwise both pages switch to edit mode, the save button reappears, and the Edit
            // item hides itself.
            toolbar.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.edit_button -> {
                        if (document.stockPosting != "DONE") {
                            handlerAlert.setToast("Edit Mode")
                            isEdit = true
                            fragmentInfo.setEdit(true)
                            fragmentStockItems.setEdit(true)
                            actionButton.visibility = View.VISIBLE
                            item.isVisible = false
                        } else {
                            handlerAlert.setToast("Cannot edit a document that has been posted.")
                            item.isEnabled = false
                        }
                        true
                    }

                    else -> false
                }
            }
            // The save button starts hidden because an existing document opens read-only.
            actionButton.text = "Edit"
            actionButton.visibility = View.GONE
            isEdit = false
        } else {
            // A new document gets its pages now and keeps the default isEdit of true.
            initViewPager()
        }

        // Handles a stock item returned by the launched activity. A "position" extra means the
        // item at that index is replaced; without it, the item is appended.
        activityLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
                if (result.resultCode == RESULT_OK) {
                    val intent = result.data
                    // Pops the top back-stack entry, normally the stock item list opened by
                    // newDocument, on any OK result, even when no data came back.
                    fm.popBackStack()
                    if (intent != null) {
                        val stockItem = intent.getSerializableExtra("stockItem") as StockItem
                        if (intent.hasExtra("position")) {
                            editStockItem(stockItem, intent.getIntExtra("position", 0))
                        } else {
                            addStockItem(stockItem)
                        }
                    }
                }
            }


        // The save flow checks in this order. Invalid form inputs send the user to page 0. An
        // empty item list sends them to page 1 with a toast. Otherwise the form is copied into the
        // document, the totals are copied as well, and the document is uploaded.
        actionButton.setOnClickListener {
            if (fragmentInfo.validateInputs()) {
                if (document.stockItems.isEmpty()) {
                    viewPager.setCurrentItem(1, true)
                    handlerAlert.setToast("No stock item")
                } else {
                    fragmentInfo.saveDocument()
                    // Totals are stored as the text the footer currently shows, that is, whatever
                    // calculateTotals last posted, and not recomputed here.
                    document.totalAmount = totalAmountText.text.toString()
                    document.totalItem = totalItemText.text.toString()

                    uploadDocument()
                }
            } else {
                viewPager.setCurrentItem(0, true)
            }
        }


        fragmentStockItemList = FragmentStockItemList()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults is index-aligned with permissions, so each permission is logged with its
        // own result code.
        permissions.forEachIndexed { index, permission ->
            Log.d("Permissions", "$permission: ${grantResults[index]}")
        }
        // The dialog appears only for request code 10 and only if at least one permission was
        // denied. Both buttons just dismiss it, and Cancel also shows a toast.
        if (grantResults.contains(PackageManager.PERMISSION_DENIED) && requestCode == 10) {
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
                    handlerAlert.setToast("Bluetooth Error")
                }
            ).show(fm, "Dialog Generic")
        }
    }

    @SuppressLint("MissingPermission")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu depends on which overlay is showing. The vendor, site or stock item list search
        // gets a single Sync action; the document itself gets the document menu.
        // invalidateOptionsMenu has to be called for a switch between them to take effect.
        if (fragmentVendorSearch.isVisible || (fragmentSiteSearch?.isVisible == true) || (fragmentStockItemList?.isVisible == true)) {
            menuInflater.inflate(R.menu.toolbar_menu, menu)
            val menuButton = menu.findItem(R.id.action_button)
            menuButton.icon = ContextCompat.getDrawable(this, R.drawable.icon_sync)
            menuButton.title = "Sync"
            menuButton.icon?.setTint(ContextCompat.getColor(this, R.color.white))
            menuButton.isVisible = true
        } else {
            menuInflater.inflate(R.menu.document_menu, menu)
            if (menu is MenuBuilder) {
                menu.setOptionalIconsVisible(true)
            }
            val item = menu.findItem(R.id.edit_button)
            // Edit is only offered once the document has a number, meaning it exists on the
            // server, and its pages are built.
            item.isVisible = document.number.isNotEmpty() && this::fragmentInfo.isInitialized
        }

        // findItem returns null when the inflated menu has no edit_button, so the posted styling
        // below applies only when that item exists.
        val editButton = menu.findItem(R.id.edit_button)
        if (editButton != null) {
            // A posted document shows a disabled "Posted" button whatever isEdit holds. This runs
            // again on every menu rebuild, for example after retrieveDocumentDetails calls
            // invalidateOptionsMenu.
            if (document.stockPosting == "DONE") {
                editButton.isEnabled = false
                actionButton.text = "Posted"
                actionButton.visibility = View.VISIBLE
                actionButton.isEnabled = false

                val greenColor = Color.parseColor("#198754")

                actionButton.typeface = android.graphics.Typeface.create("sans-serif", Typeface.BOLD)
                actionButton.setTextColor(greenColor)

                val icon = editButton.icon
                if (icon != null) {
                    icon.alpha = 76 // Dim the icon
                    editButton.icon = icon // Update the menu item with the new icon
                }
            }
        }
        return true
    }

    @SuppressLint("MissingPermission", "NotifyDataSetChanged")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_button -> {
                // Sync reloads the data behind whichever overlay is visible and then repopulates
                // it. The loading indicator is cleared inside the reload callback, not when the
                // call returns.
                if (fragmentVendorSearch.isVisible) {
                    fragmentVendorSearch.loading(true)
                    super.retrieveVendorList {
                        fragmentVendorSearch.populate()
                        fragmentVendorSearch.loading(false)
                        handlerAlert.setToast("Synced")
                    }
                } else if (fragmentSiteSearch?.isVisible == true) {
                    fragmentSiteSearch!!.loading(true)
                    super.retrieveVendorList {
                        fragmentSiteSearch!!.populate()
                        fragmentSiteSearch!!.loading(false)
                        handlerAlert.setToast("Synced")
                    }
                } else if (fragmentStockItemList?.isVisible == true) {
                    fragmentStockItemList!!.loading(true)
                    // The stock list takes a completion callback from populate, so loading is
                    // cleared and "Synced" is shown only after repopulating finishes.
                    super.retrieveStockList {
                        fragmentStockItemList!!.populate { fragmentStockItemList!!.loading(false); handlerAlert.setToast("Synced") }
                    }
                }
            }

            R.id.edit_button -> {
                // Switches both pages to edit mode, shows the save button and hides the Edit item,
                // the same steps the toolbar listener takes for an unposted document.
                handlerAlert.setToast("Edit Mode")
                isEdit = true
                fragmentInfo.setEdit(true)
                fragmentStockItems.setEdit(true)
                actionButton.visibility = View.VISIBLE
                item.isVisible = false
            }
        }

        return super.onOptionsItemSelected(item)
    }

    // Initialize the ViewPager and its adapter
    private fun initViewPager() {
        // Pages are added in a fixed order, index 0 for information and 1 for stock items.
        // getFragment below and every setCurrentItem(0) or setCurrentItem(1) call depend on this
        // order.
        viewPagerAdapter = ViewPagerAdapter(fm, lifecycle)

        viewPagerAdapter.addFragment(FragmentInfo(selectedVendor), "Information")
        viewPagerAdapter.addFragment(FragmentStockItems(), "Stock Item(s)")
        // Tells the adapter about both inserted pages before it is attached to the pager.
        viewPagerAdapter.notifyItemRangeInserted(0, 2)
        viewPager.adapter = viewPagerAdapter
        // A limit above the page count keeps both fragments alive, so form state and the item list
        // survive switching tabs.
        viewPager.offscreenPageLimit = 10
        TabLayoutMediator(
            tabLayout, viewPager
        ) { tab: TabLayout.Tab, position: Int ->
            tab.text = viewPagerAdapter.getPageTitle(position)
            viewPager.setCurrentItem(
                tab.position, true
            )
        }.attach()
        // These casts assume getFragment returns the same instances added above.
        fragmentInfo = viewPagerAdapter.getFragment(0) as FragmentInfo
        fragmentStockItems = viewPagerAdapter.getFragment(1) as FragmentStockItems
    }

    // Initialize the Vendor search fragment
    private fun initFragmentVendorSearch() {
        // On a pick, the search is closed through onBackPressed, which pops the "Search"
        // back-stack entry, and the vendor is recorded and pushed into the information page. This
        // needs fragmentInfo to be initialized already.
        fragmentVendorSearch = FragmentSearch(Vendor::class.java) { vendor: Vendor ->
            onBackPressed()
            selectedVendor = vendor
            fragmentInfo.populateVendor(vendor)
        }
    }

    // Add a stock item to the fragmentStockItems
    private fun addStockItem(stockItem: StockItem) {
        fragmentStockItems.addStockItem(stockItem)
    }

    // Edit a stock item in the fragmentStockItems
    private fun editStockItem(stockItem: StockItem, position: Int) {
        fragmentStockItems.editStockItem(stockItem, position)
    }

    /**
     * Opens the stock item list over fragment_container only when the information form is valid;
     * otherwise it returns to page 0. The back-stack entry is what the activity result handler
     * pops when an item comes back.
     */
    fun newDocument() {
        if (fragmentInfo.validateInputs()) {
            val fragmentTransaction = fm.beginTransaction()
                .setCustomAnimations(
                    R.anim.slide_up,
                    R.anim.slide_down,
                    R.anim.slide_up,
                    R.anim.slide_down
                ).replace(
                    R.id.fragment_container,
                    fragmentStockItemList!!
                ).addToBackStack("Stock Item List")

            with(fragmentTransaction) { commit() }
        } else {
            viewPager.setCurrentItem(0, true)
        }
    }

    // Show the VendorSearch fragment for searching vendors
    fun searchVendor() {
        // Places the vendor search over fragment_container under the back-stack name "Search", so
        // Back or a vendor pick returns to the document.
        val fragmentTransaction = fm.beginTransaction().setCustomAnimations(
            R.anim.slide_up,
            R.anim.slide_down,
            R.anim.slide_up,
            R.anim.slide_down
        ).replace(
            R.id.fragment_container,
            fragmentVendorSearch
        ).addToBackStack("Search")

        with(fragmentTransaction) { commit() }
    }

    // Calculate the total quantity and cost of stock items
    fun calculateTotals() {
        // The text updates are queued on handler rather than done inline; both values come from
        // fragmentStockItems, so it must already be built.
        handler.post {
            totalItemText.text = fragmentStockItems.calculateTotalItem()
            totalAmountText.text = fragmentStockItems.calculateTotalAmount()
        }
    }

    /**
     * Posts the user name, session token and document id. On success it fills the document's
     * header, vendor, warehouse and items, rebuilds the items from local SQLite rows, builds the
     * pager and refreshes the menu.
     */
    private fun retrieveDocumentDetails() {
        loading(true)
        val user = handlerFiles.readFile("user", User::class.java)

        val postData = JSONObject().apply {
            put("user_name", user.username)
            put("session_token", getFromPreference(getString(R.string.session_token)))
            put("id", document.id)
        }

        // result starts at RESULT_ERROR, so if the request ends without assigning it, the error
        // branch shows content, which is still an empty string.
        var result = HandlerApi.RESULT_ERROR
        var content = ""

        // The IO block writes result and content; invokeOnCompletion reads them only after the
        // block has finished, and then switches to the UI thread.
        lifecycleScope.launch(Dispatchers.IO) {
            val res = handlerApi.httpPost("document/stock_in/view.php", postData)
            result = res.first
            content = res.second
        }.invokeOnCompletion {
            this@ActivityDocument.runOnUiThread {
                // 1: success, -2: session error, -1 / -3: request error
                when (result) {
                    HandlerApi.RESULT_SUCCESS -> {
                        // Each getString throws a JSONException if its key is missing from the
                        // response.
                        val responseJSON = JSONObject(content).getJSONObject("response")

                        document.id = responseJSON.getString("id")
                        document.number = responseJSON.getString("document_no")
                        document.date = responseJSON.getString("document_date")
                        document.referenceNumber = responseJSON.getString("reference_no")
                        document.remark = responseJSON.getString("remark")
                        document.totalItem = responseJSON.getString("total_quantity")
                        document.totalAmount = responseJSON.getString("total_cost")
                        document.stockPosting = responseJSON.getString("stock_posting")

                        document.vendor.vendor_code = responseJSON.getString("vendor_code")
                        document.vendor.vendor_name = responseJSON.getString("vendor_name")
                        document.vendor.address = responseJSON.getString("vendor_address")
                        document.warehouse.warehouse_code =
                            responseJSON.getString("warehouse_code")
                        // Single quotes are doubled before the value is embedded in the SQL
                        // literal; for example, A'B becomes 'A''B'.
                        val warehouseQuery = "warehouse_code = '${
                            responseJSON.getString("warehouse_code").replace("'", "''")
                        }'"
                        val warehouseResult = handlerSQLite.getData(warehouseQuery, "warehouse")
                        // first() needs at least one matching local warehouse row and throws
                        // NoSuchElementException when there is none.
                        val warehouse = Warehouse().populateFromSQLite(
                            handlerSQLite, warehouseResult.first()
                        )
                        // The whole warehouse object is replaced by the SQLite one, so the code
                        // assigned on the line before it only feeds the query.
                        document.warehouse = warehouse


                        val stockItemJSONArray = responseJSON.getJSONArray("stock_item")
                        for (i in 0 until stockItemJSONArray.length()) {
                            val stockItemJSON = stockItemJSONArray.getJSONObject(i)

                            val stockItemQuery =
                                "code = '${stockItemJSON.getString("stock_code").replace("'", "''")}'"
                            val stockItemResult =
                                handlerSQLite.getData(stockItemQuery, "stock_item")
                            // The item starts from its local SQLite row. The server's name, unit
                            // cost, quantity and total then override the local values.
                            val stockItem = StockItem().populateFromSQLite(
                                handlerSQLite, stockItemResult.first()
                            )

                            stockItem.name = stockItemJSON.getString("stock_name")
                            stockItem.unitPrice = stockItemJSON.getString("unit_cost")
                            stockItem.quantity = stockItemJSON.getString("quantity")
                            stockItem.totalAmount = stockItemJSON.getString("total_cost")

                            // A unit of measure is matched on both its own code and the stock
                            // item's code, since the same UOM code can exist under different
                            // items.
                            val uomQuery =
                                "code = '${stockItemJSON.getString("uom").replace("'", "''")}' and stock_item_code = '${stockItem.code.replace("'", "''")}'"
                            val uomResult = handlerSQLite.getData(uomQuery, "uom")
                            stockItem.uom = UOM().populateFromSQLite(
                                handlerSQLite, uomResult.first()
                            )
                            // Items are appended to the list already held by document.
                            document.stockItems.add(stockItem)
                        }

                        // The pages are created only now, so they start from the fully loaded
                        // document.
                        initViewPager()
                        invalidateOptionsMenu()
                    }

                    HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> {
                        handlerAlert.setToast(content)
                    }

                    HandlerApi.RESULT_EXPIRED -> {
                        // On an expired session the body carries session.message, which is shown
                        // before a forced logout.
                        val sessionJSON = JSONObject(content).getJSONObject("session")
                        val message = sessionJSON.getString("message")
                        handlerAlert.setToast(message)
                        logout(true)
                    }
                }
                // Loading is cleared for every result, including unknown ones.
                loading(false)
            }
        }

    }

    /**
     * Sends the whole document, with every stock item, to the add or edit endpoint. On the first
     * successful save it stores the server's number and id, then switches the screen to read-only.
     */
    private fun uploadDocument() {
        loading(true)
        val user = handlerFiles.readFile("user", User::class.java)

        val postData = JSONObject().apply {
            put("user_name", user.username)
            put("session_token", getFromPreference(getString(R.string.session_token)))
            put("id", document.id)
            put("document_no", document.number)
            put("document_date", document.date)
            put("reference_no", document.referenceNumber)
            put("vendor_code", document.vendor.vendor_code)
            put("vendor_name", document.vendor.vendor_name)
            put("vendor_address", document.vendor.address)
            put("warehouse_code", document.warehouse.warehouse_code)
            put("warehouse_name", document.warehouse.warehouse_name)
            put("remark", document.remark)
            put("total_quantity", document.totalItem)
            put("total_cost", document.totalAmount)
            // device_id is filled with the stored user's id.
            put("device_id", user.id)

            val stockItemData = JSONArray()

            for (stockItem in document.stockItems) {
                val stockItemJSON = JSONObject()
                stockItemJSON.put("stock_code", stockItem.code)
                stockItemJSON.put("stock_name", stockItem.name)
                stockItemJSON.put("uom", stockItem.uom.code)
                stockItemJSON.put("unit_cost", stockItem.unitPrice)
                stockItemJSON.put("quantity", stockItem.quantity)
                // An item with an empty total is sent as "0.00".
                stockItemJSON.put("total_cost", stockItem.totalAmount.ifEmpty { "0.00" })
                stockItemData.put(stockItemJSON)
            }

            put("stock_item", stockItemData)
        }
        var result = HandlerApi.RESULT_ERROR
        var content = ""
        var job: Job?
        job = lifecycleScope.launch(Dispatchers.IO) {
            // A document without a number has never been saved, so it goes to add.php; once it has
            // a number it goes to edit.php.
            val addOrEdit = if (document.number.isNotEmpty()) "edit" else "add"
            val res = handlerApi.httpPost("document/stock_in/$addOrEdit.php", postData)
            result = res.first
            content = res.second
        }

        job.invokeOnCompletion {
            this@ActivityDocument.runOnUiThread {
                // 1: success, -2: session error, -1 / -3: request error
                when (result) {
                    HandlerApi.RESULT_SUCCESS -> {
                        val responseJSON = JSONObject(content).getJSONObject("response")
                        handlerAlert.setToast(responseJSON.getString("message"))
                        // Only a first save returns a new document_no and header_id. Storing them
                        // makes the next upload use edit.php and makes the Edit menu item visible.
                        if (document.number.isEmpty()) {
                            document.number = responseJSON.getString("document_no")
                            document.id = responseJSON.getString("header_id")
                            fragmentInfo.updateDocumentNumber()
                        }

                        // After a successful save the screen returns to read-only with the save
                        // button hidden.
                        actionButton.text = "Edit"
                        actionButton.visibility = View.GONE
                        isEdit = false
                        fragmentInfo.setEdit(false)
                        fragmentStockItems.setEdit(false)

                        // Reattaching the toolbar and calling invalidateOptionsMenu rebuilds the
                        // menu, so the Edit item is shown or hidden according to the new state.
                        setSupportActionBar(toolbar)
                        invalidateOptionsMenu()
                        toolbar.setNavigationOnClickListener { onBackPressed() }


                        // With document_printing set to "YES", printDocument takes over the loading
                        // state and clears it when done.
                        if (getFromPreference("document_printing") == "YES") {
                            printDocument()
                        } else {
                            loading(false)
                        }
                    }

                    HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> {
                        handlerAlert.setToast(content)
                    }

                    HandlerApi.RESULT_EXPIRED -> {
                        val sessionJSON = JSONObject(content).getJSONObject("session")
                        val message = sessionJSON.getString("message")
                        handlerAlert.setToast(message)
                        logout(true)
                    }
                }
                // On success the loading state is left to the branch above, which either clears it
                // or hands it to printDocument.
                if (result != HandlerApi.RESULT_SUCCESS) loading(false)
            }
        }
    }


    // Save the document totals and flag printing while a background job runs
    private fun printDocument() {
        // Copies the form and footer totals into the document again before printing. findBluetooth
        // runs on the calling thread and initPrintDocument on IO. A print exception is only
        // logged, and loading is cleared on completion either way.
        isPrinting = true

        loading(true)

        fragmentInfo.saveDocument()
        document.totalAmount = totalAmountText.text.toString()
        document.totalItem = totalItemText.text.toString()

        handlerPrint.findBluetooth()
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                handlerPrint.initPrintDocument(document, documentType)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.invokeOnCompletion {
            this@ActivityDocument.runOnUiThread {
                isPrinting = false
                loading(false)
            }
        }
    }


    // Validate inputs and check for print
    private fun validatePrint(): Boolean {
        // Applies the same checks as the save button: valid form inputs and at least one stock
        // item. Unlike the save button, it does not switch pages.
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
