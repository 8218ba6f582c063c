/*
 * Hosts the screen for creating, viewing and editing one stock-out document, with an information
 * page and a stock item page in a ViewPager2. A new document builds its pages at once; an existing
 * one is first loaded from the server and resolved against local SQLite records before the pages
 * exist. Vendor search and the stock item list open over the pages as back-stack fragments, and
 * their results flow into the document through the two page fragments. Submitting validates the
 * info page, copies the displayed totals into the document, posts it to an add or edit endpoint
 * and then switches to read-only mode. After that, printing runs when the document_printing
 * preference is YES.
 */
package com.rentanor.modules.stock_out.activities

import android.app.Activity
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
import com.rentanor.main.fragments.FragmentSearch
import com.rentanor.modules.stock_item.fragments.FragmentStockItemList
import com.rentanor.modules.stock_out.fragments.FragmentInfo
import com.rentanor.modules.stock_out.fragments.FragmentStockItems
import com.rentanor.profiles.Document
import com.rentanor.profiles.Site
import com.rentanor.profiles.StockItem
import com.rentanor.profiles.UOM
import com.rentanor.profiles.User
import com.rentanor.profiles.Vendor
import com.rentanor.profiles.Warehouse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Many members are lateinit and are set at different times, so their order matters. fragmentInfo
 * and fragmentStockItems exist only after initViewPager runs, which for an existing document
 * happens after the server reply.
 */
class ActivityDocumentOut : BaseActivity() {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var viewPagerAdapter: ViewPagerAdapter
    private lateinit var fragmentInfo: FragmentInfo
    private lateinit var fragmentStockItems: FragmentStockItems

    private lateinit var totalItemText: TextView
    private lateinit var totalAmountText: TextView
    private lateinit var actionButton: MaterialButton

    private var fragmentVendorSearch: FragmentSearch<Vendor>? = null
    private var fragmentStockItemList: FragmentStockItemList? = null
    private var fragmentSiteSearch: FragmentSearch<Site>? = null

    /**
     * Set from the launching intent or from the vendor search. It is passed to FragmentInfo only
     * when the pages are built.
     */
    var selectedVendor: Vendor? = null
    lateinit var document: Document

    private var isPrinting: Boolean = false
    /**
     * Stays true for a new document. It becomes false when a stored document is opened or after a
     * successful upload, and true again through the edit menu item.
     */
    var isEdit: Boolean = true
    lateinit var documentType: DocumentType

    lateinit var activityLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document)
        toolbar = findViewById(R.id.toolbar)
        tabLayout = findViewById(R.id.tab_layout)
        viewPager = findViewById(R.id.viewpager)
        actionButton = findViewById(R.id.action_button)
        totalItemText = findViewById(R.id.total_item)
        totalAmountText = findViewById(R.id.total_amount)

        // The launching intent must carry a "documentType" extra; the cast throws if it is absent
        // or of another type.
        documentType = intent.getSerializableExtra("documentType") as DocumentType
        toolbar.title = documentType.displayName
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.icon_more)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { v -> onBackPressed() }

        // Gives document a value before anything reads it. An intent "document" extra replaces it
        // below.
        document = Document(documentType = documentType)

        // The search callback uses fragmentInfo, so a vendor can only be picked once the pages
        // have been built.
        initFragmentVendorSearch()

        // Retrieve vendor details if exists
        if(intent.hasExtra("vendor"))
            selectedVendor = intent.getSerializableExtra("vendor") as Vendor

        // An intent carrying a document opens it for viewing: the pages wait for
        // retrieveDocumentDetails, and the submit button stays hidden until edit mode is chosen.
        if (intent.hasExtra("document")) {
            // View the document
            document = intent.getSerializableExtra("document") as Document
            retrieveDocumentDetails()

            actionButton.text = "Edit"
            actionButton.visibility = View.GONE
            isEdit = false
        } else {
            // Initialize ViewPager
            initViewPager()
        }

        // The launcher is registered here in onCreate because AndroidX requires registration
        // before the activity is started.
        activityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->

            if (result.resultCode == Activity.RESULT_OK) {
                val intent = result.data
                // Closes the stock item list fragment before the returned item is applied to the
                // stock item page.
                fm.popBackStack()
                if(intent != null) {
                    val stockItem: StockItem =
                        intent.getSerializableExtra("stockItem") as StockItem
                    // A "position" extra marks an edit of an existing row at that index; without
                    // it, the item is appended.
                    if (intent.hasExtra("position")) {
                        val position = intent.getIntExtra("position", 0)
                        editStockItem(stockItem, position)
                    } else
                        addStockItem(stockItem)
                }
            }
        }

        // Action for the submit button
        actionButton.setOnClickListener {

            // Submission needs valid header inputs and at least one stock item. Failing either
            // check moves the user to the page that needs attention: page 0 for inputs, page 1 for
            // items.
            if(fragmentInfo.validateInputs()) {
                if(document.stockItems.isEmpty()) {
                    viewPager.setCurrentItem(1, true)
                    handlerAlert.setToast("No stock item")
                }
                else {
                    fragmentInfo.saveDocument()

                    // Assign the total amount and items
                    document.totalAmount = totalAmountText.text.toString()
                    document.totalItem = totalItemText.text.toString()

                    uploadDocument() // Upload the document to the server
                }
            }
            else {
                viewPager.setCurrentItem(0, true)
            }
        }

        // Created once here and reused by newDocument and the menu visibility checks, which
        // dereference it.
        fragmentStockItemList = FragmentStockItemList()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults is indexed in step with permissions, so each log line pairs a permission
        // with its grant code.
        permissions.forEachIndexed { i, perm -> Log.d("Permissions", "$perm: ${grantResults[i]}") }
        // Only request code 10 is handled here.
        if (grantResults.contains(PackageManager.PERMISSION_DENIED) && requestCode == 10) {
            // Both buttons close the dialog; only CANCEL also shows the Bluetooth error toast.
            DialogGeneric(
                "Permission",
                "Please allow Bluetooth permission to connect to the printer.",
                "OK",
                { dialog, _ ->
                    dialog.dismiss()
                }, "CANCEL",
                { dialog, _ ->
                    dialog.dismiss()
                    handlerAlert.setToast("Bluetooth Error")
                }).show(fm, "Dialog Generic")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The toolbar changes with what is on top: the document menu over the pages, or a single
        // Sync action while vendor search, site search or the stock item list is visible.
        // invalidateOptionsMenu reruns this choice.
        if (!(fragmentVendorSearch?.isVisible == true || fragmentSiteSearch?.isVisible == true || fragmentStockItemList?.isVisible == true)) {
            menuInflater.inflate(R.menu.document_menu, menu)

            if (menu is MenuBuilder) {
                menu.setOptionalIconsVisible(true)
            }

            val menuButton = menu.findItem(R.id.edit_button)
            // Edit is offered only once the document has a number, which means the server has
            // stored it, and its pages are built.
            menuButton.isVisible = (document.number.isNotEmpty() && this::fragmentInfo.isInitialized)
        } else {
            menuInflater.inflate(R.menu.toolbar_menu, menu)
            val menuButton = menu.findItem(R.id.action_button)
            menuButton.icon = ContextCompat.getDrawable(this, R.drawable.icon_sync)
            menuButton.title = "Sync"
            menuButton.icon?.setTint(ContextCompat.getColor(this, R.color.white))
            menuButton.isVisible = true
        }

        // Under the toolbar_menu branch this lookup can find nothing, which is why the null check
        // follows.
        val editButton = menu.findItem(R.id.edit_button)

        // A document whose stockPosting is "DONE" is locked: edit is disabled, and the action
        // button shows a disabled green "Posted" label. The edit icon alpha of 76 out of 255 dims
        // it to about 30% opacity.
        if (editButton != null && document.stockPosting == "DONE") {
            editButton.isEnabled = false
            actionButton.text = "Posted"
            actionButton.visibility = View.VISIBLE
            actionButton.isEnabled = false
            val greenColor = Color.parseColor("#198754")
            actionButton.setTextColor(greenColor)
            actionButton.typeface = Typeface.create("sans-serif", Typeface.BOLD)
            val iconDrawable = editButton.icon
            iconDrawable?.let {
                it.alpha = 76
                editButton.icon = it
            }
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // Sync reloads the data behind whichever overlay list is visible, showing its loader
            // until the refresh callback repopulates it.
            R.id.action_button -> {
                if (fragmentVendorSearch?.isVisible == true) {
                    fragmentVendorSearch?.let {
                        it.loading(true)
                        retrieveVendorList {
                            it.populate()
                            it.loading(false)
                            handlerAlert.setToast("Synced")
                        }
                    }
                } else if (fragmentSiteSearch?.isVisible == true) {
                    fragmentSiteSearch?.let {
                        it.loading(true)
                        retrieveVendorList {
                            it.populate()
                            it.loading(false)
                            handlerAlert.setToast("Synced")
                        }
                    }
                } else if (fragmentStockItemList?.isVisible == true) {
                    fragmentStockItemList?.let {
                        it.loading(true)
                        retrieveStockList { it.populate { it.loading(false); handlerAlert.setToast("Synced") } }
                    }
                }
            }

            // Edit mode unlocks both pages and brings back the submit button. The menu item hides
            // itself so edit cannot be chosen twice.
            R.id.edit_button -> {
                // Convert the document into edit mode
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

    /**
     * Builds the two pages in a fixed order: index 0 is the info page and index 1 is the stock
     * item page. Other code relies on these indexes through setCurrentItem(0) and
     * setCurrentItem(1).
     */
    private fun initViewPager() {

        viewPagerAdapter = ViewPagerAdapter(fm, lifecycle)
        viewPagerAdapter.addFragment(FragmentInfo(selectedVendor), "Information")
        viewPagerAdapter.addFragment(FragmentStockItems(), "Stock Item(s)")
        viewPagerAdapter.notifyItemRangeInserted(0, 2)
        viewPager.adapter = viewPagerAdapter
        // With a limit of 10 and only two pages, both pages stay created, so the activity can call
        // into either fragment while the other one is showing.
        viewPager.offscreenPageLimit = 10

        val tabConfigurationStrategy = TabLayoutMediator.TabConfigurationStrategy { tab, position ->
            tab.text = viewPagerAdapter.getPageTitle(position)
            viewPager.setCurrentItem(tab.position, true)
        }
        TabLayoutMediator(tabLayout, viewPager, tabConfigurationStrategy).attach()

        // References are taken from the adapter so the activity can call the fragments directly.
        // Until this runs, any access to them throws, which is why the menu checks isInitialized.
        fragmentInfo = viewPagerAdapter.getFragment(0) as FragmentInfo
        fragmentStockItems = viewPagerAdapter.getFragment(1) as FragmentStockItems
    }

    private fun initFragmentVendorSearch() {
        // Picking a vendor pops the search fragment with onBackPressed, keeps the choice and fills
        // the vendor fields on the info page.
        fragmentVendorSearch = FragmentSearch(Vendor::class.java) { vendor ->
            onBackPressed()
            selectedVendor = vendor
            fragmentInfo.populateVendor(vendor)
        }
    }

    private fun addStockItem(stockItem: StockItem) {
        fragmentStockItems.addStockItem(stockItem)
    }

    private fun editStockItem(stockItem: StockItem, position: Int) {
        fragmentStockItems.editStockItem(stockItem, position)
    }

    /**
     * Opens the stock item list only when the header inputs are valid; otherwise it shows the info
     * page. The back-stack entry is what the result handler in onCreate pops.
     */
    fun newDocument() {

        if(fragmentInfo.validateInputs()) {
            val fmTransaction = fm.beginTransaction().setCustomAnimations(
                R.anim.slide_up,
                R.anim.slide_down,
                R.anim.slide_up,
                R.anim.slide_down
            )
            fmTransaction.replace(R.id.fragment_container, fragmentStockItemList!!)
                .addToBackStack("Stock Item List").commit()
        }
        else
            viewPager.setCurrentItem(0, true)
    }

    fun searchVendor() {
        val fmTransaction = fm.beginTransaction().setCustomAnimations(
            R.anim.slide_up,
            R.anim.slide_down,
            R.anim.slide_up,
            R.anim.slide_down
        )
        fmTransaction.replace(R.id.fragment_container, fragmentVendorSearch!!).addToBackStack("Search").commit()
    }

    /**
     * Posting through handler lets fragments call this from any thread. The two labels it fills
     * become the document totals on submit and print.
     */
    fun calculateTotals() {
        handler.post {
            totalItemText.text = fragmentStockItems.calculateTotalItem()
            totalAmountText.text = fragmentStockItems.calculateTotalAmount()
        }
    }

    /**
     * Fetches one document by id and rebuilds its header, vendor, warehouse and item lines. The IO
     * coroutine writes result and content, and invokeOnCompletion then handles them on the UI
     * thread. If the request never assigns them, the RESULT_ERROR default is handled as a failure.
     */
    private fun retrieveDocumentDetails() {

        // Show the loader
        loading(true)

        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject()
        postData.put("user_name", user.username)
        postData.put("session_token", getFromPreference(getString(R.string.session_token)))
        postData.put("id", document.id)

        var result = HandlerApi.RESULT_ERROR
        var content = ""

        // Launch a coroutine in the lifecycleScope
        val job = lifecycleScope.launch(Dispatchers.IO) {
            val res = handlerApi.httpPost("document/stock_out/view.php", postData)
            result = res.first
            content = res.second
        }

        job.invokeOnCompletion {
            runOnUiThread {
                when (result) {
                    HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> { // Request/Server Error
                        handlerAlert.setToast(content)
                    }

                    // An expired session carries its message under "session" in the reply, and
                    // logout(true) follows the toast.
                    HandlerApi.RESULT_EXPIRED -> { // Session Error
                        val jsonResult = JSONObject(content)
                        val session = jsonResult.getJSONObject("session")

                        // Message
                        val message = session.getString("message")

                        handlerAlert.setToast(message)
                        logout(true)
                    }

                    HandlerApi.RESULT_SUCCESS -> { // Success

                        val jsonResult = JSONObject(content)
                        val jsonResponse = jsonResult.getJSONObject("response")

                        document.id = jsonResponse.getString("id")
                        document.number = jsonResponse.getString("document_no")
                        document.date = jsonResponse.getString("document_date")
                        document.referenceNumber = jsonResponse.getString("reference_no")
                        document.remark = jsonResponse.getString("remark")
                        document.totalItem = jsonResponse.getString("total_quantity")
                        document.totalAmount = jsonResponse.getString("total_cost")
                        document.stockPosting = jsonResponse.getString("stock_posting")

                        // Populate the vendor details
                        var vendor = document.vendor
                        // The vendor object already held by the document is filled in place with
                        // the server's fields.
                        vendor.vendor_code = jsonResponse.getString("vendor_code")
                        vendor.vendor_name = jsonResponse.getString("vendor_name")
                        vendor.address = jsonResponse.getString("vendor_address")

                        // Populate the warehouse details
                        var warehouse = document.warehouse
                        warehouse.warehouse_code = jsonResponse.getString("warehouse_code")
                        // Single quotes in the code are doubled to fit inside the SQL string
                        // literal. The first matching local row then replaces the document's
                        // warehouse, so the code must exist in the local warehouse table.
                        val warehouseResult = handlerSQLite.getData("warehouse_code = '${jsonResponse.getString("warehouse_code").replace("'", "''")}'", "warehouse")
                        document.warehouse = Warehouse().populateFromSQLite(handlerSQLite, warehouseResult.first())

                        // Populate stock items
                        var stockItemJSONArray = jsonResponse.getJSONArray("stock_item")
                        val stockTotal = stockItemJSONArray.length()
                        // Each line starts from the local stock item record for its stock_code.
                        // The server's name, unit cost, quantity and total then override the local
                        // values, so the document shows what was saved.
                        for (i in 0 until stockTotal) {
                            var stockItemJSON = stockItemJSONArray.getJSONObject(i)
                            val stockItemResult = handlerSQLite.getData("code = '${stockItemJSON.getString("stock_code").replace("'", "''")}'", "stock_item")

                            var stockItem = StockItem().populateFromSQLite(handlerSQLite, stockItemResult.first())
                            stockItem.name = stockItemJSON.getString("stock_name")
                            stockItem.unitPrice = stockItemJSON.getString("unit_cost")
                            stockItem.quantity = stockItemJSON.getString("quantity")
                            stockItem.totalAmount = stockItemJSON.getString("total_cost")

                            // UOM
                            var uomResult = handlerSQLite.getData("code = '${stockItemJSON.getString("uom").replace("'", "''")}' and stock_item_code = '${stockItem.code.replace("'", "''")}'", "uom")
                            stockItem.uom = UOM().populateFromSQLite(handlerSQLite, uomResult.first())

                            document.stockItems.add(stockItem)
                        }

                        // Initialize the ViewPager
                        initViewPager()
                        invalidateOptionsMenu()
                    }
                }

                // Runs after every result branch, so the loader is cleared however the request
                // ends.
                loading(false)
            }
        }
    }

    /**
     * Sends the whole document, header fields plus one JSON object per stock item, to the server.
     * The endpoint is chosen by whether the document already has a number.
     */
    private fun uploadDocument() {

        // Show the loader
        loading(true)

        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject()
        postData.put("user_name", user.username)
        postData.put("session_token", getFromPreference(getString(R.string.session_token)))
        postData.put("id", document.id)
        postData.put("document_no", document.number)
        postData.put("document_date", document.date)
        postData.put("reference_no", document.referenceNumber)
        postData.put("vendor_code", document.vendor.vendor_code)
        postData.put("vendor_name", document.vendor.vendor_name)
        postData.put("vendor_address", document.vendor.address)
        postData.put("warehouse_code", document.warehouse.warehouse_code)
        postData.put("warehouse_name", document.warehouse.warehouse_name)
        postData.put("remark", document.remark)
        postData.put("total_quantity", document.totalItem)
        postData.put("total_cost", document.totalAmount)
        // The device_id field is filled from the stored user's id.
        postData.put("device_id", user.id)

        // Add the stock items to post data
        var stockItemData = JSONArray()
        document.stockItems.forEach { stockItem ->
            var stockItemJSON = JSONObject()

            stockItemJSON.put("stock_code", stockItem.code)
            stockItemJSON.put("stock_name", stockItem.name)
            stockItemJSON.put("uom", stockItem.uom.code)
            stockItemJSON.put("unit_cost", stockItem.unitPrice)
            stockItemJSON.put("quantity", stockItem.quantity)
            // A line with an empty total is sent as "0.00".
            stockItemJSON.put("total_cost", stockItem.totalAmount.ifEmpty { "0.00" })

            stockItemData.put(stockItemJSON)
        }

        postData.put("stock_item", stockItemData)

        var result = HandlerApi.RESULT_ERROR
        var content = ""

        // Launch a coroutine in the lifecycleScope
        val job = lifecycleScope.launch(Dispatchers.IO) {
            // An empty number means the server has not stored the document yet, so it goes to
            // add.php; otherwise it goes to edit.php.
            val addOrEdit = if (document.number.isNotEmpty()) "edit" else "add"
            val res = handlerApi.httpPost("document/stock_out/$addOrEdit.php", postData)
            result = res.first
            content = res.second
        }

        job.invokeOnCompletion {
            runOnUiThread {
                when (result) {
                    HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> { // Request/Server Error
                        handlerAlert.setToast(content)
                    }

                    HandlerApi.RESULT_EXPIRED -> { // Session Error
                        val sessionJSON = JSONObject(content).getJSONObject("session")

                        // Message
                        val message = sessionJSON.getString("message")

                        handlerAlert.setToast(message)
                        logout(true)
                    }

                    HandlerApi.RESULT_SUCCESS -> { // Success
                        val responseJSON = JSONObject(content).getJSONObject("response")
                        handlerAlert.setToast(responseJSON.getString("message"))

                        // On the first save the server assigns the document number and header id.
                        // Keeping them makes the next submit go to edit.php, and the info page is
                        // refreshed to show the number.
                        if (document.number.isEmpty()) {
                            document.number = responseJSON.getString("document_no")
                            document.id = responseJSON.getString("header_id")
                            fragmentInfo.updateDocumentNumber()
                        }

                        // Convert the document into readonly mode
                        actionButton.text = "Edit"
                        actionButton.visibility = View.GONE
                        isEdit = false
                        fragmentInfo.setEdit(false)
                        fragmentStockItems.setEdit(false)
                        setSupportActionBar(toolbar)
                        invalidateOptionsMenu()
                        toolbar.setNavigationOnClickListener { v -> onBackPressed() }

                        // With the "YES" preference, printing takes over the loader and clears it
                        // when done; otherwise the loader stops here.
                        if(getFromPreference("document_printing") == "YES")
                            printDocument()
                        else
                            loading(false)
                    }
                }

                // Failure branches stop the loader here, since only the success branch hands it to
                // printDocument or clears it itself.
                if (result != HandlerApi.RESULT_SUCCESS) {
                    loading(false)
                }
            }
        }
    }

    /**
     * Saves the info page and the displayed totals into the document again, so the printout
     * matches the screen. It looks for a Bluetooth printer and then prints on an IO coroutine.
     */
    private fun printDocument() {
        isPrinting = true
        loading(true)
        fragmentInfo.saveDocument()

        // Assign the total amount and items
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
            runOnUiThread {
                isPrinting = false
                loading(false)
            }
        }
    }

    /**
     * Applies the same two checks as submit, header inputs and at least one stock item, but only
     * reports the result without switching pages.
     */
    private fun validatePrint(): Boolean {
        var isValidated = fragmentInfo.validateInputs()
        if (isValidated && document.stockItems.isEmpty()) {
            handlerAlert.setToast("No stock item")
            isValidated = false
        }
        return isValidated
    }
}
