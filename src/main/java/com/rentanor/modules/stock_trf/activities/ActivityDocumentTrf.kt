/*
 * Screen for creating, viewing and editing a stock transfer document, with an Information tab and
 * a Stock Item(s) tab in a ViewPager2 and search or stock-list fragments that slide over the tabs.
 * A new document builds its pages at once. An existing one is first loaded from the server and
 * matched against local SQLite rows, and only then are its pages built, read-only until Edit is
 * chosen. The action button validates both pages and posts the document to an add or edit endpoint
 * chosen by whether it already has a number. After a save, the screen locks and may print over
 * Bluetooth. The shared `document` is filled by the fragments and by the server responses, and is
 * read back by upload and print.
 */
package com.rentanor.modules.stock_trf.activities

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
import com.rentanor.modules.stock_trf.fragments.FragmentInfo
import com.rentanor.modules.stock_trf.fragments.FragmentStockItems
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

class ActivityDocumentTrf : BaseActivity() {
    private lateinit var toolbar: MaterialToolbar
    private lateinit var viewPager: ViewPager2
    private lateinit var viewPagerAdapter: ViewPagerAdapter
    private lateinit var tabLayout: TabLayout
    private lateinit var actionButton: MaterialButton

    /**
     * Set only by initViewPager, so it stays uninitialized for an existing document until its
     * details arrive from the server.
     */
    private lateinit var fragmentInfo: FragmentInfo
    private var fragmentSiteSearch: FragmentSearch<Site>? = null
    private lateinit var fragmentVendorSearch: FragmentSearch<Vendor>
    private lateinit var fragmentStockItemList: FragmentStockItemList
    private lateinit var fragmentStockItems: FragmentStockItems

    /**
     * Receives the stock item picked or edited in another activity. The launcher is registered in
     * onCreate, since registration must happen before the activity is started.
     */
    lateinit var activityLauncher: ActivityResultLauncher<Intent>

    private lateinit var totalItemText: TextView
    private lateinit var totalAmountText: TextView

    lateinit var document: Document
    lateinit var documentType: DocumentType
    /**
     * Passed to FragmentInfo's constructor, so it must hold its value before initViewPager runs.
     */
    var selectedVendor: Vendor? = null
    /**
     * False while a saved document is shown read-only, and true again after Edit is chosen.
     */
    var isEdit = true
    private var isPrinting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_document)
        toolbar = findViewById(R.id.toolbar)
        tabLayout = findViewById(R.id.tab_layout)
        viewPager = findViewById(R.id.viewpager)
        actionButton = findViewById(R.id.action_button)
        totalItemText = findViewById(R.id.total_item)
        totalAmountText = findViewById(R.id.total_amount)

        // The "documentType" extra is required: a missing extra makes this non-null cast throw.
        documentType = intent.getSerializableExtra("documentType") as DocumentType
        toolbar.title = documentType.displayName
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.icon_more)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // A blank document of the given type. It is replaced below when the intent carries a saved
        // one.
        document = Document(documentType = documentType)
        initFragmentVendorSearch()

        // Read before initViewPager so that a vendor passed in reaches the new FragmentInfo.
        if(intent.hasExtra("vendor")) {
            selectedVendor = intent.getSerializableExtra("vendor") as Vendor
        }

        // An existing document opens read-only with the action button hidden. Its pages are built
        // later, inside retrieveDocumentDetails, once the server reply and the local lookups
        // succeed.
        if(intent.hasExtra("document")) {
            document = intent.getSerializableExtra("document") as Document
            retrieveDocumentDetails()
            actionButton.text = "Edit"
            actionButton.visibility = View.GONE
            isEdit = false
        } else {
            initViewPager()
        }

        // On RESULT_OK, the overlay on the back stack is popped first. Then a "position" extra
        // means the item replaces the row at that index, and its absence means the item is
        // appended.
        activityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val intent = result.data

                fm.popBackStack()
                if(intent != null) {
                    val stockItem = intent.getSerializableExtra("stockItem") as StockItem
                    if(intent.hasExtra("position")) {
                        val position = intent.getIntExtra("position", 0)
                        editStockItem(stockItem, position)
                    } else {
                        addStockItem(stockItem)
                    }
                }
            }
        }

        // The save flow has three outcomes. Invalid Information inputs jump to tab 0. An empty
        // item list jumps to tab 1. Otherwise the totals are taken from the on-screen text views,
        // which calculateTotals keeps current, and the document is uploaded.
        actionButton.setOnClickListener {
            if(fragmentInfo.validateInputs()) {
                if(document.stockItems.isEmpty()) {
                    viewPager.setCurrentItem(1, true)
                    handlerAlert.setToast("No stock item")
                } else {
                    fragmentInfo.saveDocument()
                    document.totalAmount = totalAmountText.text.toString()
                    document.totalItem = totalItemText.text.toString()
                    uploadDocument()
                }
            } else {
                viewPager.setCurrentItem(0, true)
            }
        }

        // Created last, which is why the menu code checks isInitialized before reading it.
        fragmentStockItemList = FragmentStockItemList()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Each permission is logged with its grant result from the matching index of grantResults.
        permissions.forEachIndexed { index, permission ->
            Log.d("Permissions", "$permission: ${grantResults[index]}")
        }

        // Request code 10 is the Bluetooth request for the printer.
        if (grantResults.contains(PackageManager.PERMISSION_DENIED) && requestCode == 10) {
            // Both buttons close the dialog; only CANCEL also shows a Bluetooth error toast.
            DialogGeneric(
                "Permission",
                "Please allow Bluetooth permission to connect to the printer.",
                "OK", { dialog, _ ->
                    dialog.dismiss()
                },
                "CANCEL", { dialog, _ ->
                    dialog.dismiss()
                    handlerAlert.setToast("Bluetooth Error")
                }
            ).show(fm, "Dialog Generic")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // While a search or stock list fragment covers the tabs, the toolbar shows only a Sync
        // action. Otherwise it shows the document menu, where Edit appears only once the document
        // has a number, meaning it exists on the server, and its pages are built.
        if (fragmentVendorSearch.isVisible || fragmentSiteSearch?.isVisible == true ||
            (this::fragmentStockItemList.isInitialized && fragmentStockItemList.isVisible)) {
            menuInflater.inflate(R.menu.toolbar_menu, menu)
            val menuButton = menu.findItem(R.id.action_button)
            menuButton!!.icon = ContextCompat.getDrawable(this, R.drawable.icon_sync)
            menuButton.title = "Sync"
            menuButton.icon!!.setTint(ContextCompat.getColor(this, R.color.white))
            menuButton.isVisible = true
        } else {
            menuInflater.inflate(R.menu.document_menu, menu)
            if (menu is MenuBuilder) {
                menu.setOptionalIconsVisible(true)
            }
            val item = menu.findItem(R.id.edit_button)
            item.isVisible = document.number.isNotEmpty() && this::fragmentInfo.isInitialized
        }

        // On the search/list branch, the inflated menu may have no edit item, so this null check
        // keeps the posted styling on the document menu path.
        val editButton = menu.findItem(R.id.edit_button)
        // A stock_posting value of "DONE" marks a posted document. Edit is disabled, and the
        // action button turns into a visible but disabled bold green "Posted" label.
        if (editButton != null && document.stockPosting == "DONE") {
            editButton.isEnabled = false

            actionButton.text = "Posted"
            actionButton.visibility = View.VISIBLE
            actionButton.isEnabled = false

            // The icon is dimmed rather than hidden: 255 * 0.3 = 76.5, which truncates to an alpha
            // of 76.
            val iconDrawable = editButton.icon
            if (iconDrawable != null) {
                iconDrawable.alpha = (255 * 0.3).toInt() // Set alpha to 30%
                editButton.icon = iconDrawable
            }

            val greenColor = Color.parseColor("#198754")
            actionButton.typeface = Typeface.create("sans-serif", Typeface.BOLD)
            actionButton.setTextColor(greenColor)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId){
            // Sync reloads data for whichever overlay is visible, with its loader shown around the
            // reload. For the stock list, the loader is cleared only from populate's callback,
            // after the list is refilled.
            R.id.action_button -> {
                if (fragmentVendorSearch.isVisible) {
                    fragmentVendorSearch.loading(true)
                    retrieveVendorList {
                        fragmentVendorSearch.populate()
                        fragmentVendorSearch.loading(false)
                        handlerAlert.setToast("Synced")
                    }
                } else if (fragmentSiteSearch?.isVisible == true) {
                    fragmentSiteSearch?.loading(true)
                    retrieveVendorList {
                        fragmentSiteSearch?.populate()
                        fragmentSiteSearch?.loading(false)
                        handlerAlert.setToast("Synced")
                    }
                } else if (this::fragmentStockItemList.isInitialized && fragmentStockItemList.isVisible) {
                    fragmentStockItemList.loading(true)
                    retrieveStockList {
                        fragmentStockItemList.populate { fragmentStockItemList.loading(false); handlerAlert.setToast("Synced") }
                    }
                }
            }

            // Unlocks both pages, shows the save button again and hides this menu item until the
            // next save invalidates the menu.
            R.id.edit_button -> {
                handlerAlert.setToast("Edit Mode")
                isEdit = true
                fragmentInfo.setEdit(true)
                fragmentStockItems.setEdit(true)
                actionButton.visibility = View.VISIBLE
                item.isVisible = false
            }
        }

        // Each case falls through to the superclass, so the selection is never reported as
        // consumed here.
        return super.onOptionsItemSelected(item)
    }

    private fun initViewPager() {
        // Page 0 is Information and page 1 is the stock items. Other code switches tabs by these
        // indices.
        viewPagerAdapter = ViewPagerAdapter(fm, lifecycle)
        viewPagerAdapter.addFragment(FragmentInfo(selectedVendor), "Information")
        viewPagerAdapter.addFragment(FragmentStockItems(), "Stock Item(s)")
        // Announces the two pages added directly to the adapter, before it is attached.
        viewPagerAdapter.notifyItemRangeInserted(0, 2)
        viewPager.adapter = viewPagerAdapter
        // A limit well above the page count keeps both fragments alive, so either can be read or
        // updated while the other tab is shown.
        viewPager.offscreenPageLimit = 10

        // Each tab's title is taken from the adapter's title for the same position.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = viewPagerAdapter.getPageTitle(position)
            viewPager.setCurrentItem(tab.position, true)
        }.attach()

        // References are taken from the adapter, so they are the instances the pager shows.
        fragmentInfo = viewPagerAdapter.getFragment(0) as FragmentInfo
        fragmentStockItems = viewPagerAdapter.getFragment(1) as FragmentStockItems
    }

    private fun initFragmentVendorSearch() {
        // Picking a vendor pops the search overlay, stores the vendor and fills it into the
        // Information page.
        fragmentVendorSearch = FragmentSearch(Vendor::class.java) { vendor ->
            onBackPressed()
            selectedVendor = vendor
            fragmentInfo.populateVendor(vendor)
        }
    }

    /**
     * Delegates to the items page, which owns the list. The same holds for editStockItem below.
     */
    private fun addStockItem(stockItem: StockItem) {
        fragmentStockItems.addStockItem(stockItem)
    }

    private fun editStockItem(stockItem: StockItem, position: Int) {
        fragmentStockItems.editStockItem(stockItem, position)
    }

    /**
     * The stock item list opens only once the Information inputs pass validation. It is added to
     * the back stack, so Back or the result launcher's popBackStack removes it.
     */
    fun newDocument() {
        if(fragmentInfo.validateInputs()) {
            fm.beginTransaction().setCustomAnimations(
                R.anim.slide_up, R.anim.slide_down,
                R.anim.slide_up, R.anim.slide_down
            ).replace(R.id.fragment_container, fragmentStockItemList).addToBackStack("Stock Item List").commit()
        } else {
            viewPager.setCurrentItem(0, true)
        }
    }

    /**
     * Slides the vendor search over the tabs with the same animations and back stack behaviour as
     * the stock item list.
     */
    fun searchVendor() {
        fm.beginTransaction().setCustomAnimations(
            R.anim.slide_up, R.anim.slide_down,
            R.anim.slide_up, R.anim.slide_down
        ).replace(R.id.fragment_container, fragmentVendorSearch).addToBackStack("Search").commit()
    }

    /**
     * Posted to `handler` rather than run directly, so the text views update on that handler's
     * thread after the current work. The totals stay strings, as formatted by the items page.
     */
    fun calculateTotals() {
        handler.post {
            totalItemText.text = fragmentStockItems.calculateTotalItem()
            totalAmountText.text = fragmentStockItems.calculateTotalAmount()
        }
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private fun escapeSql(value: String) = value.replace("'", "''")

    /**
     * Loads the header and lines of the saved document whose id came in the intent, then builds
     * the pages from the result.
     */
    private fun retrieveDocumentDetails() {
        loading(true)

        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject()
        postData.put("user_name", user.username)
        postData.put("session_token", getFromPreference(getString(R.string.session_token)))
        postData.put("id", document.id)

        // Defaults used if the request never assigns them. In that case the completion still runs
        // and shows an error toast with empty text.
        var result = HandlerApi.RESULT_ERROR
        var content = ""

        // The request runs on the IO dispatcher. invokeOnCompletion then switches back to the UI
        // thread to read the captured result.
        lifecycleScope.launch(Dispatchers.IO) {
            val (responseCode, responseContent) = handlerApi.httpPost("document/stock_trf/view.php", postData)
            result = responseCode
            content = responseContent
        }.invokeOnCompletion {
            runOnUiThread {
                when(result) {
                    HandlerApi.RESULT_NO_NETWORK,
                    HandlerApi.RESULT_ERROR -> {
                        handlerAlert.setToast(content)
                    }
                    // An expired session carries its message under "session". The message is
                    // shown, then the user is logged out.
                    HandlerApi.RESULT_EXPIRED -> {
                        val contentRoot = JSONObject(content)
                        val sessionJSON = contentRoot.getJSONObject("session")
                        val message = sessionJSON.getString("message")
                        handlerAlert.setToast(message)
                        logout(true)
                    }
                    HandlerApi.RESULT_SUCCESS -> try {
                        val responseJSON = JSONObject(content).getJSONObject("response")

                        document.id = responseJSON.getString("id")
                        document.number = responseJSON.getString("document_no")
                        document.date = responseJSON.getString("document_date")
                        document.referenceNumber = responseJSON.getString("reference_no")
                        document.remark = responseJSON.getString("remark")
                        document.totalItem = responseJSON.getString("total_quantity")
                        document.totalAmount = responseJSON.getString("total_cost")
                        document.stockPosting = responseJSON.getString("stock_posting")

                        // Vendor fields are copied onto the existing vendor object, whereas both
                        // warehouses are replaced below with objects built from local rows.
                        document.vendor.vendor_code = responseJSON.getString("vendor_code")
                        document.vendor.vendor_name = responseJSON.getString("vendor_name")
                        document.vendor.address = responseJSON.getString("vendor_address")

                        document.warehouseFrom.warehouse_code = responseJSON.getString("warehouse_code_from")
                        // Warehouse codes from the server are looked up in the local "warehouse"
                        // table. first() throws when the code has no local row, which the catch
                        // below reports, so the local tables must already be synced before a
                        // document can be shown.
                        val wFromResultList = handlerSQLite.getData("warehouse_code = '${escapeSql(responseJSON.getString("warehouse_code_from"))}'", "warehouse")
                        val wFromResult = wFromResultList.first()
                        document.warehouseFrom = Warehouse().populateFromSQLite(handlerSQLite, wFromResult)

                        document.warehouseTo.warehouse_code = responseJSON.getString("warehouse_code_to")
                        val wToResultList = handlerSQLite.getData("warehouse_code = '${escapeSql(responseJSON.getString("warehouse_code_to"))}'", "warehouse")
                        val wToResult = wToResultList.first()
                        document.warehouseTo = Warehouse().populateFromSQLite(handlerSQLite, wToResult)

                        val stockItemJSONArray = responseJSON.getJSONArray("stock_item")
                        for (i in 0 until stockItemJSONArray.length()) {
                            val stockItemJSON = stockItemJSONArray.getJSONObject(i)

                            // Each line starts from the local stock item row, then takes its name,
                            // unit cost, quantity and total from the server line.
                            val stockItemResultList = handlerSQLite.getData("code = '${escapeSql(stockItemJSON.getString("stock_code"))}'", "stock_item")
                            val stockItemResult = stockItemResultList.first()
                            val stockItem = StockItem().populateFromSQLite(handlerSQLite, stockItemResult)

                            stockItem.name = stockItemJSON.getString("stock_name")
                            stockItem.unitPrice = stockItemJSON.getString("unit_cost")
                            stockItem.quantity = stockItemJSON.getString("quantity")
                            stockItem.totalAmount = stockItemJSON.getString("total_cost")

                            // Units are matched on both unit code and item code, so the same code,
                            // such as "PCS", can be a separate row for each item.
                            val uomResultList = handlerSQLite.getData("code = '${escapeSql(stockItemJSON.getString("uom"))}' and stock_item_code = '${escapeSql(stockItem.code)}'", "uom")
                            val uomResult = uomResultList.first()
                            stockItem.uom = UOM().populateFromSQLite(handlerSQLite, uomResult)

                            document.stockItems.add(stockItem)
                        }

                        // The pages are built only after every lookup succeeds. Then the menu is
                        // rebuilt, and Edit can appear now that the number is set and fragmentInfo
                        // exists.
                        initViewPager()
                        invalidateOptionsMenu()
                    } catch (e: NoSuchElementException) {
                        handlerAlert.setToast("Warehouse, stock item or unit not found on this device")
                    }
                }

                // Runs for every result, including a failed lookup, so the loader is always
                // cleared.
                loading(false)
            }
        }
    }

    /**
     * Sends the whole document, including every line, to the server. Only a new document's first
     * save returns a number and an id.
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

        postData.put("warehouse_code_from", document.warehouseFrom.warehouse_code)
        postData.put("warehouse_name_from", document.warehouseFrom.warehouse_name)
        postData.put("warehouse_code_to", document.warehouseTo.warehouse_code)
        postData.put("warehouse_name_to", document.warehouseTo.warehouse_name)
        postData.put("remark", document.remark)

        postData.put("total_quantity", document.totalItem)
        postData.put("total_cost", document.totalAmount)

        // The device id sent is the stored user's id.
        postData.put("device_id", user.id)

        val stockItemData = JSONArray()
        document.stockItems.forEach { stockItem ->
            val stockItemJSON = JSONObject()
            stockItemJSON.put("stock_code", stockItem.code)
            stockItemJSON.put("stock_name", stockItem.name)
            stockItemJSON.put("uom", stockItem.uom.code)
            stockItemJSON.put("unit_cost", stockItem.unitPrice)
            stockItemJSON.put("quantity", stockItem.quantity)
            // An empty line total is sent as "0.00".
            stockItemJSON.put("total_cost", stockItem.totalAmount.ifEmpty { "0.00" })

            stockItemData.put(stockItemJSON)
        }
        postData.put("stock_item", stockItemData)

        var result = HandlerApi.RESULT_ERROR
        var content = ""

        lifecycleScope.launch(Dispatchers.IO) {
            // An empty number means the document was never saved, so it goes to add.php; otherwise
            // it goes to edit.php. After a first save stores the returned number, later saves
            // always go to edit.
            val addOrEdit = when {
                document.number.isNotEmpty() -> "edit"
                else -> "add"
            }
            val (responseCode, responseContent) = handlerApi.httpPost("document/stock_trf/${addOrEdit}.php", postData)
            result = responseCode
            content = responseContent
        }.invokeOnCompletion {
            runOnUiThread {
                when(result) {
                    HandlerApi.RESULT_NO_NETWORK,
                    HandlerApi.RESULT_ERROR -> {
                        handlerAlert.setToast(content)
                    }
                    HandlerApi.RESULT_EXPIRED -> {
                        val contentRoot = JSONObject(content)
                        val sessionJSON = contentRoot.getJSONObject("session")
                        val message = sessionJSON.getString("message")
                        handlerAlert.setToast(message)
                        logout(true)
                    }
                    HandlerApi.RESULT_SUCCESS -> {
                        val responseJSON = JSONObject(content).getJSONObject("response")
                        handlerAlert.setToast(responseJSON.getString("message"))

                        // Only a first save takes the server's document_no and header_id, and then
                        // shows the new number on the Information page.
                        if(document.number.isEmpty()) {
                            val responseDocumentNo = responseJSON.getString("document_no")
                            val responseId = responseJSON.getString("header_id")

                            document.number = responseDocumentNo
                            document.id = responseId

                            fragmentInfo.updateDocumentNumber()
                        }

                        // After any successful save, the screen returns to read-only. The action
                        // bar is set again and the menu rebuilt, so Edit and the navigation click
                        // both work.
                        actionButton.text = "Edit"
                        actionButton.visibility = View.GONE
                        isEdit = false
                        fragmentInfo.setEdit(false)
                        fragmentStockItems.setEdit(false)
                        setSupportActionBar(toolbar)
                        invalidateOptionsMenu()
                        toolbar.setNavigationOnClickListener { onBackPressed() }

                        // With the "document_printing" preference set to "YES", printing follows a
                        // save. printDocument then clears the loader, so it is only cleared here
                        // when printing is skipped.
                        if(getFromPreference("document_printing") == "YES") {
                            printDocument()
                        } else {
                            loading(false)
                        }
                    }
                }

                // Clears the loader for every other result, including any code the when above does
                // not list.
                if(result != HandlerApi.RESULT_SUCCESS) loading(false)
            }
        }
    }

    /**
     * isPrinting stays true from here until the print job ends.
     */
    private fun printDocument() {
        isPrinting = true
        loading(true)

        // Form values and on-screen totals are copied into the document again so the printout
        // matches the screen.
        fragmentInfo.saveDocument()
        document.totalAmount = totalAmountText.text.toString()
        document.totalItem = totalItemText.text.toString()

        handlerPrint.findBluetooth()
        // Printing runs on the IO dispatcher. Exceptions are caught and logged, so the completion
        // always resets isPrinting and clears the loader.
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
     * Returns false when the Information inputs fail validation or the item list is empty, and
     * shows a toast only in the second case.
     */
    private fun validatePrint(): Boolean {
        var canPrint = true

        if(canPrint) canPrint = fragmentInfo.validateInputs()
        if(canPrint) {
            if(document.stockItems.isEmpty()) {
                handlerAlert.setToast("No stock item")
                canPrint = false
            }
        }

        return canPrint
    }
}
