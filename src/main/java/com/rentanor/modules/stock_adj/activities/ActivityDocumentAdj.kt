/*
 * Shows and edits one stock adjustment document on two tabbed pages, an information page and a
 * stock item page, and saves it to a server. Opened with a "document" extra, it fetches that
 * document by id and rebuilds its warehouse, stock items and units from local SQLite tables. Only
 * then does it build the pages, in read-only mode. Without that extra, the pages are built at once
 * for a new document. Vendor search and the stock item list slide in over the pages, and a stock
 * item picked elsewhere comes back through activityLauncher. The shared Document collects what the
 * pages hold, and the action button validates it, posts it to add or edit, and may then print it.
 */
package com.rentanor.modules.stock_adj.activities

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
import com.rentanor.modules.stock_adj.fragments.FragmentInfo
import com.rentanor.modules.stock_adj.fragments.FragmentStockItems
import com.rentanor.modules.stock_item.fragments.FragmentStockItemList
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
 * fragmentInfo and fragmentStockItems exist only after initViewPager runs. For an existing
 * document that happens only after a successful detail fetch, so any code touching them must run
 * after that point.
 */
class ActivityDocumentAdj : BaseActivity() {

    /**
     * True for a new document. It is set false when an existing document is opened or after a
     * successful upload, and set back to true by the edit menu item.
     */
    var isEdit = true
    /**
     * Set for the length of a print job and cleared in printDocument's completion handler.
     */
    private var isPrinting = false
    private lateinit var toolbar: MaterialToolbar
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var actionButton: MaterialButton
    private lateinit var totalItemText: TextView
    private lateinit var totalAmountText: TextView
    private lateinit var fragmentInfo: FragmentInfo
    private lateinit var fragmentStockItems: FragmentStockItems
    private lateinit var fragmentStockItemList: FragmentStockItemList
    private lateinit var fragmentVendorSearch: FragmentSearch<Vendor>
    private lateinit var viewPagerAdapter: ViewPagerAdapter
    /**
     * Stays null unless assigned elsewhere. Every use goes through a safe call, so null behaves
     * like a hidden fragment.
     */
    private var fragmentSiteSearch: FragmentSearch<Site>? = null
    /**
     * Passed into FragmentInfo when the pages are built, and replaced when a vendor is picked in
     * the search fragment.
     */
    var selectedVendor: Vendor? = null
    /**
     * Registered in onCreate, so it must not be used before onCreate has run.
     */
    lateinit var activityLauncher: ActivityResultLauncher<Intent>
    /**
     * Starts as an empty document of documentType and is replaced by the "document" extra when one
     * is given. Upload and print read their fields from this object.
     */
    lateinit var document: Document
    lateinit var documentType: DocumentType

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document)

        toolbar = findViewById(R.id.toolbar)
        tabLayout = findViewById(R.id.tab_layout)
        viewPager = findViewById(R.id.viewpager)
        actionButton = findViewById(R.id.action_button)
        totalItemText = findViewById(R.id.total_item)
        totalAmountText = findViewById(R.id.total_amount)

        // The cast fails with an exception if the caller did not supply a "documentType" extra.
        documentType = intent.getSerializableExtra("documentType") as DocumentType
        toolbar.title = documentType.displayName
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.icon_more)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        document = Document(documentType = documentType)

        // Built before anything else, because onCreateOptionsMenu reads
        // fragmentVendorSearch.isVisible without an initialization check.
        initFragmentVendorSearch()

        // This must be read before initViewPager, because FragmentInfo receives the vendor in its
        // constructor.
        if (intent.hasExtra("vendor")) {
            selectedVendor = intent.getSerializableExtra("vendor") as Vendor
        }

        // An existing document opens read-only with the action button hidden. Its pages are built
        // later by retrieveDocumentDetails, not here.
        if (intent.hasExtra("document")) {
            document = intent.getSerializableExtra("document") as Document
            retrieveDocumentDetails()
            actionButton.text = "Edit"
            actionButton.visibility = View.GONE
            isEdit = false
        } else {
            initViewPager()
        }

        // The result either edits or adds a row. First the stock item list overlay is popped. If
        // the intent has a "position" extra, that row is replaced; for example, position 2
        // replaces the third row. Without it, the item is appended. A missing "stockItem" extra
        // makes the cast throw.
        activityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val intent = result.data
                fm.popBackStack()

                if (intent != null) {
                    val stockItem = intent.getSerializableExtra("stockItem") as StockItem

                    if (intent.hasExtra("position")) {
                        val position = intent.getIntExtra("position", 0)
                        editStockItem(stockItem, position)
                    }

                    else {
                        addStockItem(stockItem)
                    }
                }
            }
        }

        // Checks run in order: invalid information jumps to page 0, and an empty item list jumps
        // to page 1 with a toast. Only when both pass is the information page saved into document,
        // the footer totals copied, and the upload started.
        actionButton.setOnClickListener {
            if (!fragmentInfo.validateInputs()) {
                viewPager.setCurrentItem(0, true)
            }

            else {
                if (document.stockItems.isEmpty()) {
                    viewPager.setCurrentItem(1, true)
                    handlerAlert.setToast("No stock item")
                }

                else {
                    fragmentInfo.saveDocument()
                    // The totals come from the footer texts, so they are whatever the last
                    // calculateTotals post displayed.
                    document.totalAmount = totalAmountText.text.toString()
                    document.totalItem = totalItemText.text.toString()
                    uploadDocument()
                }
            }
        }

        // onCreateOptionsMenu and onOptionsItemSelected still guard this field with isInitialized
        // before reading it.
        fragmentStockItemList = FragmentStockItemList()
    }

    /**
     * Each permission is logged with its grant result by index, so the two arrays are expected to
     * be the same length.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        permissions.forEachIndexed { index, permission ->
            Log.d("Permissions", "$permission: ${grantResults[index]}")
        }

        // The dialog appears only when request code 10 has at least one denial. Both buttons
        // dismiss it, and only CANCEL adds the error toast.
        if (grantResults.contains(PackageManager.PERMISSION_DENIED) && requestCode == 10) {
            DialogGeneric("Permission", "Please allow Bluetooth permission to connect to the printer.", "OK", { dialog, _ ->
                dialog.dismiss()
            }, "CANCEL", { dialog, _ ->
                dialog.dismiss()
                handlerAlert.setToast("Bluetooth Error")
            }).show(fm, "Dialog Generic")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // While a search or stock list fragment is showing, the toolbar offers only Sync.
        // Otherwise it shows the document menu, where edit is offered only once the document has a
        // number and its pages are built.
        if (fragmentVendorSearch.isVisible || fragmentSiteSearch?.isVisible == true || (this::fragmentStockItemList.isInitialized && fragmentStockItemList.isVisible)) {
            menuInflater.inflate(R.menu.toolbar_menu, menu)
            val menuButton = menu.findItem(R.id.action_button)
            menuButton.icon = ContextCompat.getDrawable(this, R.drawable.icon_sync)
            menuButton.title = "Sync"
            menuButton.icon.setTint(ContextCompat.getColor(this, R.color.white))
            menuButton.isVisible = true
        }

        else {
            menuInflater.inflate(R.menu.document_menu, menu)
            if (menu is MenuBuilder) menu.setOptionalIconsVisible(true)

            val item = menu.findItem(R.id.edit_button)
            item.isVisible = document.number.isNotEmpty() && this::fragmentInfo.isInitialized
        }

        // A menu with no edit item returns here, so the posted-state styling below applies only to
        // menus that contain edit_button.
        val editButton = menu.findItem(R.id.edit_button) ?: return true
        // A posted document is locked. The edit item is disabled, and the action button is shown
        // but disabled, with green bold "Posted" text.
        if (document.stockPosting == "DONE") {
            editButton.isEnabled = false
            actionButton.text = "Posted"
            actionButton.visibility = View.VISIBLE
            actionButton.isEnabled = false
            val greenColor = Color.parseColor("#198754")
            actionButton.setTypeface(Typeface.create("sans-serif", Typeface.BOLD))
            actionButton.setTextColor(greenColor)

            // 76 out of 255 leaves the edit icon at about 30% opacity, so it looks dimmed
            // alongside its disabled state.
            val iconDrawable = editButton.icon
            if (iconDrawable != null) {
                iconDrawable.alpha = 76 // 0-255 range (0 = fully transparent)
                editButton.icon = iconDrawable
            }
        }

        return true
    }

    /**
     * The Sync item refreshes whichever overlay is visible, checked in the order vendor search,
     * site search, then stock item list. If none is visible, nothing happens.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_button -> {
                if (fragmentVendorSearch.isVisible) {
                    fragmentVendorSearch.loading(true)
                    // The search list is repopulated and loading cleared only in the callback,
                    // after the retrieval finishes.
                    retrieveVendorList {
                        fragmentVendorSearch.populate()
                        fragmentVendorSearch.loading(false)
                        handlerAlert.setToast("Synced")
                    }
                }

                else if (fragmentSiteSearch?.isVisible == true) {
                    fragmentSiteSearch?.loading(true)
                    retrieveVendorList {
                        fragmentSiteSearch?.populate()
                        fragmentSiteSearch?.loading(false)
                        handlerAlert.setToast("Synced")
                    }
                }

                else if (this::fragmentStockItemList.isInitialized && fragmentStockItemList.isVisible) {
                    fragmentStockItemList.loading(true)
                    retrieveStockList {
                        // Loading is cleared inside populate's callback, so the spinner stays on
                        // until the list has been rebuilt.
                        fragmentStockItemList.populate { fragmentStockItemList.loading(false); handlerAlert.setToast("Synced") }
                    }
                }
            }

            // Only reachable when the edit item is visible, which requires fragmentInfo to be
            // initialized, so both page fragments exist here.
            R.id.edit_button -> {
                handlerAlert.setToast("Edit Mode")
                isEdit = true
                fragmentInfo.setEdit(true)
                fragmentStockItems.setEdit(true)
                actionButton.visibility = View.VISIBLE
                item.isVisible = false
            }
        }

        // Both handled cases still fall through to the superclass, which returns its own result.
        return super.onOptionsItemSelected(item)
    }

    /**
     * The adapter holds exactly two pages, information at index 0 and stock items at index 1. The
     * casts at the end depend on this order of addFragment calls.
     */
    private fun initViewPager() {
        viewPagerAdapter = ViewPagerAdapter(fm, lifecycle)
        viewPagerAdapter.addFragment(FragmentInfo(selectedVendor), "Information")
        viewPagerAdapter.addFragment(FragmentStockItems(), "Stock Item(s)")
        viewPagerAdapter.notifyItemRangeInserted(0, 2)
        viewPager.adapter = viewPagerAdapter
        // A limit of 10 is well above two pages, so both page fragments stay created while the
        // user switches tabs.
        viewPager.offscreenPageLimit = 10

        val tabConfigurationStrategy = TabLayoutMediator.TabConfigurationStrategy { tab, position ->
            tab.text = viewPagerAdapter.getPageTitle(position)
            viewPager.setCurrentItem(tab.position, true)
        }

        // Attaching the mediator labels the tabs from getPageTitle and keeps tab selection and
        // pager position in step.
        TabLayoutMediator(tabLayout, viewPager, tabConfigurationStrategy).attach()

        fragmentInfo = viewPagerAdapter.getFragment(0) as FragmentInfo
        fragmentStockItems = viewPagerAdapter.getFragment(1) as FragmentStockItems
    }

    /**
     * Once a vendor is picked, the search is closed through the back action, the vendor is
     * remembered, and it is pushed into the information page. This assumes fragmentInfo is already
     * initialized.
     */
    private fun initFragmentVendorSearch() {
        fragmentVendorSearch = FragmentSearch(Vendor::class.java) {
            onBackPressed()
            selectedVendor = it
            fragmentInfo.populateVendor(it)
        }
    }

    private fun addStockItem(stockItem: StockItem) {
        fragmentStockItems.addStockItem(stockItem)
    }

    /**
     * position is the row index taken from the result intent in onCreate.
     */
    private fun editStockItem(stockItem: StockItem, position: Int) {
        fragmentStockItems.editStockItem(stockItem, position)
    }

    /**
     * The stock item list opens only once the information page is valid. Otherwise the pager
     * returns to page 0 so the user can correct it. The list is added to the back stack, so back
     * or a picked item closes it.
     */
    fun newDocument() {
        if (!fragmentInfo.validateInputs()) {
            viewPager.setCurrentItem(0, true)
        }

        else {
            fm.beginTransaction().setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down)
                .replace(R.id.fragment_container, fragmentStockItemList)
                .addToBackStack("Stock Item List")
                .commit()
        }
    }

    /**
     * The vendor search replaces the fragment container and joins the back stack. This is how the
     * Sync menu branch finds it visible.
     */
    fun searchVendor() {
        fm.beginTransaction().setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down)
            .replace(R.id.fragment_container, fragmentVendorSearch)
            .addToBackStack("Search")
            .commit()
    }

    /**
     * Posted to the handler rather than run inline, so the footer updates on the handler's thread
     * after the caller returns. The action button and printDocument read the document totals from
     * these texts.
     */
    fun calculateTotals() {
        handler.post {
            totalItemText.text = fragmentStockItems.calculateTotalItem()
            totalAmountText.text = fragmentStockItems.calculateTotalAmount()
        }
    }

    /**
     * The POST is sent with the user name, session token and document id on the IO dispatcher. The
     * response is handled on the UI thread after the coroutine completes.
     */
    private fun retrieveDocumentDetails() {
        loading(true)

        val user = handlerFiles.readFile("user", User::class.java)

        val postData = JSONObject()
        postData.put("user_name", user.username)
        postData.put("session_token", getFromPreference(getString(R.string.session_token)))
        postData.put("id", document.id)

        // These start as an error with empty content. If the request never assigns them, the error
        // branch shows an empty toast.
        var result = HandlerApi.RESULT_ERROR
        var content = ""

        lifecycleScope.launch(Dispatchers.IO) {
            val pair = handlerApi.httpPost("document/stock_adj/view.php", postData)
            result = pair.first
            content = pair.second
        }.invokeOnCompletion {
            runOnUiThread {
                when (result) {

                    // An expired session shows the server's session message and then logs out.
                    HandlerApi.RESULT_EXPIRED -> {
                        val contentJSON = JSONObject(content)
                        val sessionJSON = contentJSON.getJSONObject("session")
                        val message = sessionJSON.getString("message")
                        handlerAlert.setToast(message)
                        logout(true)
                    }

                    HandlerApi.RESULT_ERROR, HandlerApi.RESULT_NO_NETWORK -> {
                        handlerAlert.setToast(content)
                    }

                    // On success the header fields are copied from the response into document. The
                    // warehouse, each stock item and its unit are then rebuilt from local SQLite
                    // rows matched by code.
                    HandlerApi.RESULT_SUCCESS -> try {
                        val contentJSON = JSONObject(content)
                        val responseJSON = contentJSON.getJSONObject("response")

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

                        document.warehouse.warehouse_code = responseJSON.getString("warehouse_code")
                        // sqlLiteral doubles single quotes so codes can sit inside a quoted SQL
                        // literal. For example, O'B becomes O''B. first() requires a matching
                        // local warehouse row; the catch below reports a missing one.
                        val whsResult = handlerSQLite.getData("warehouse_code = '${sqlLiteral(responseJSON.getString("warehouse_code"))}'", "warehouse")
                        document.warehouse = Warehouse().populateFromSQLite(handlerSQLite, whsResult.first())

                        // GET STOCK ITEMS HERE
                        val stockItemJSONArray = responseJSON.getJSONArray("stock_item")
                        // Each response row needs a local stock item with the same code. The
                        // server's name, unit cost, quantity and total then overwrite the local
                        // values. The unit is found by both unit code and the item's code, so a
                        // unit code shared by several items still picks the right row.
                        for (i in 0 until stockItemJSONArray.length()) {
                            val stockItemJSON = stockItemJSONArray.getJSONObject(i)

                            val stockItemResult = handlerSQLite.getData("code = '${sqlLiteral(stockItemJSON.getString("stock_code"))}'", "stock_item")
                            val stockItem = StockItem().populateFromSQLite(handlerSQLite, stockItemResult.first()).apply {
                                name = stockItemJSON.getString("stock_name")
                                unitPrice = stockItemJSON.getString("unit_cost")
                                quantity = stockItemJSON.getString("quantity")
                                totalAmount = stockItemJSON.getString("total_cost")
                            }

                            val uomResult = handlerSQLite.getData("code = '${sqlLiteral(stockItemJSON.getString("uom"))}' and stock_item_code = '${sqlLiteral(stockItem.code)}'", "uom")
                            stockItem.uom = UOM().populateFromSQLite(handlerSQLite, uomResult.first())

                            document.stockItems.add(stockItem)
                        }

                        // The pages are built only after every item is loaded, so both fragments
                        // start from the complete document. The menu is then rebuilt, and with a
                        // document number now set, the edit item can show.
                        initViewPager()
                        invalidateOptionsMenu()
                    } catch (e: NoSuchElementException) {
                        handlerAlert.setToast("Warehouse, stock item or unit not found on this device")
                    }
                }

                // This runs after every branch, so loading ends whether the fetch succeeded or
                // failed.
                loading(false)
            }
        }
    }

    /**
     * The full header and every stock item line are sent in one JSON body, posted to add or edit
     * on the IO dispatcher, and handled on the UI thread on completion.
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
        postData.put("vendor_code", document.vendor.vendor_code)
        postData.put("vendor_name", document.vendor.vendor_name)
        postData.put("vendor_address", document.vendor.address)
        postData.put("warehouse_code", document.warehouse.warehouse_code)
        postData.put("warehouse_name", document.warehouse.warehouse_name)
        postData.put("remark", document.remark)
        postData.put("total_quantity", document.totalItem)
        postData.put("total_cost", document.totalAmount)
        postData.put("device_id", user.id)

        val stockItemData = JSONArray()
        for (stockItem in document.stockItems) {
            val stockItemJSON = JSONObject()
            stockItemJSON.put("stock_code", stockItem.code)
            stockItemJSON.put("stock_name", stockItem.name)
            stockItemJSON.put("uom", stockItem.uom.code)
            stockItemJSON.put("unit_cost", stockItem.unitPrice)
            stockItemJSON.put("quantity", stockItem.quantity)
            // A blank line total is sent as "0.00". Every other field is sent as stored.
            stockItemJSON.put("total_cost", stockItem.totalAmount.ifEmpty { "0.00" })
            stockItemData.put(stockItemJSON)
        }

        postData.put("stock_item", stockItemData)

        var result = HandlerApi.RESULT_ERROR
        var content = ""

        lifecycleScope.launch(Dispatchers.IO) {
            // An empty document number means the document has not been saved yet. For example, a
            // new document posts to add.php, gets its number in the response, and posts to
            // edit.php on every later save.
            val addOrEdit = if (document.number.isNotEmpty()) "edit" else "add"

            val pair = handlerApi.httpPost("document/stock_adj/${addOrEdit}.php", postData)
            result = pair.first
            content = pair.second
        }.invokeOnCompletion {
            runOnUiThread {
                when (result) {

                    HandlerApi.RESULT_EXPIRED -> {
                        val contentJSON = JSONObject(content)
                        val sessionJSON = contentJSON.getJSONObject("session")
                        val message = sessionJSON.getString("message")
                        handlerAlert.setToast(message)
                        logout(true)
                    }

                    HandlerApi.RESULT_ERROR, HandlerApi.RESULT_NO_NETWORK -> {
                        handlerAlert.setToast(content)
                    }

                    HandlerApi.RESULT_SUCCESS -> {
                        val contentJSON = JSONObject(content)
                        val responseJSON = contentJSON.getJSONObject("response")
                        handlerAlert.setToast(responseJSON.getString("message"))

                        // Only a first save takes a number and id from the response. The
                        // information page is then refreshed to show the new number.
                        if (document.number.isEmpty()) {
                            document.number = responseJSON.getString("document_no")
                            document.id = responseJSON.getString("header_id")

                            fragmentInfo.updateDocumentNumber()
                        }

                        // A successful save returns to read-only mode. The action bar is set again
                        // and the menu rebuilt, so the edit item can reappear.
                        actionButton.text = "Edit"
                        actionButton.visibility = View.GONE
                        isEdit = false
                        fragmentInfo.setEdit(false)
                        fragmentStockItems.setEdit(false)
                        setSupportActionBar(toolbar)
                        invalidateOptionsMenu()
                        toolbar.setNavigationOnClickListener { onBackPressed() }

                        // The preference value "YES" prints straight after saving. Loading stays on
                        // here because printDocument turns it off when it completes.
                        if (getFromPreference("document_printing") == "YES") {

                            printDocument()
                        } else {
                            loading(false)
                        }

                    }
                }

                // Failed and expired results turn loading off here. The success branch has already
                // handled loading itself.
                if (result != HandlerApi.RESULT_SUCCESS) {
                    loading(false)
                }
            }
        }
    }

    /**
     * The information page is saved and the footer totals copied before printing, so the printed
     * document matches what is on screen. The print call runs on the IO dispatcher, and any
     * exception from it is only logged. The completion handler clears isPrinting and loading on
     * the UI thread either way.
     */
    private fun printDocument() {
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
            runOnUiThread {
                isPrinting = false
                loading(false)
            }
        }
    }

    /**
     * Only single quotes are doubled. All other characters are left unchanged.
     */
    private fun sqlLiteral(value: String): String = value.replace("'", "''")

    /**
     * Runs the same checks as the action button, information first and then an empty item list,
     * but returns the result without moving the pager.
     */
    private fun validatePrint():Boolean {
        var result = fragmentInfo.validateInputs()

        if (result && document.stockItems.isEmpty()) {
            handlerAlert.setToast("No stock item")
            result = false
        }

        return result
    }
}
