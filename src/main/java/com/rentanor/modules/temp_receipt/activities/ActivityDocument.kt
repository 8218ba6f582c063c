/*
 * Shows one temporary receipt document, either new or loaded from the server, in a tabbed pager
 * whose only page is an information form, and lets the user save, edit and print it. onCreate
 * reads the document type and, for an existing document, fetches its details before building the
 * pager; a new document gets its pager at once. The shared document object is filled from the form
 * by the info fragment's saveDocument, then posted by uploadDocument to an add or edit endpoint.
 * After a successful save the screen becomes read-only until the menu's edit item reopens it.
 * Printing runs off the main thread, and isPrinting stops a second run from starting.
 */
package com.rentanor.modules.temp_receipt.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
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
import com.rentanor.modules.stock_item.fragments.FragmentStockItemList
import com.rentanor.modules.temp_receipt.fragments.FragmentInfo
import com.rentanor.profiles.Customer
import com.rentanor.profiles.Document
import com.rentanor.profiles.Site
import com.rentanor.profiles.StockItem
import com.rentanor.profiles.User

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * fragmentInfo is assigned only in initViewPager, so the action button, newDocument, the edit item
 * and printing all need the pager to exist first; for a loaded document that is only after
 * retrieveDocumentDetails succeeds.
 */
class ActivityDocument : BaseActivity() {
    // views
    private lateinit var toolbar: MaterialToolbar

    private lateinit var viewPager: ViewPager2
    private lateinit var tabLayout: TabLayout
    private lateinit var totalItemText: TextView
    private lateinit var totalDiscountText: TextView
    private lateinit var totalAmountText: TextView
    private lateinit var actionButton: MaterialButton

    // adapter
    private lateinit var viewPagerAdapter: ViewPagerAdapter

    // fragments
    internal lateinit var fragmentStockItemList: FragmentStockItemList

    private lateinit var fragmentSiteSearch: FragmentSearch<Site>
    private lateinit var fragmentCustomerSearch: FragmentSearch<Customer>
    private lateinit var fragmentInfo: FragmentInfo

    /**
     * Read by searchSite: when set and its sites list is empty, the site search does not open.
     */
    var selectedCustomer: Customer? = null

    // launcher
    lateinit var activityLauncher: ActivityResultLauncher<Intent>

    // document
    lateinit var document: Document
    /**
     * Taken from the "documentType" intent extra; the cast in onCreate throws if that extra is
     * missing, so every caller must supply it.
     */
    lateinit var documentType: DocumentType

    /**
     * Starts true for a new document, is set false when one is loaded or saved, and the edit menu
     * item sets it back to true.
     */
    var isEdit: Boolean = true
    /**
     * True from the start of printDocument until its background job completes; the print item does
     * nothing while it is set.
     */
    private var isPrinting: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document)

        // views
        toolbar = findViewById(R.id.toolbar)
        tabLayout = findViewById(R.id.tab_layout)
        viewPager = findViewById(R.id.viewpager)
        totalItemText = findViewById(R.id.total_item)
        totalAmountText = findViewById(R.id.total_amount)
        actionButton = findViewById(R.id.action_button)

        // document type
        documentType = intent.getSerializableExtra("documentType") as DocumentType

        // setup
        toolbar.title = documentType.displayName
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.icon_more)

        // fragment
        fragmentStockItemList = FragmentStockItemList()

        // uploadDocument repeats this call and the navigation listener after a successful save, so
        // both places must stay in step.
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener{ onBackPressed() }

        // document
        document = Document(documentType = documentType)
        // The default Document built above is kept only for new documents; an existing one is
        // replaced by the intent copy, opens read-only with the action button hidden, and gets its
        // pager later from retrieveDocumentDetails.
        if (intent.hasExtra("document")) {
            document = intent.getSerializableExtra("document") as Document
            retrieveDocumentDetails()
            actionButton.text = "Edit"
            actionButton.visibility = View.GONE
            isEdit = false
        } else {
            initViewPager()
        }

        // Registered during onCreate, as the Activity Result API requires before the activity
        // starts; on RESULT_OK it pops the top back-stack entry and reads the returned stock item
        // and optional position.
        activityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data: Intent? = result.data
                fm.popBackStack()
                if (data != null) {
                    val stockItem: StockItem = data.getSerializableExtra("stockItem") as StockItem
                    if (data.hasExtra("position")) {
                        val position: Int = data.getIntExtra("position", 0)
                    }
                }
            }
        }

        // saveDocument runs before uploadDocument, which reads every field it posts from document
        // at that moment; a failed validation moves the pager back to page 0, the information
        // form.
        actionButton.setOnClickListener {
            if (fragmentInfo.validateInputs()) {
                fragmentInfo.saveDocument()
                uploadDocument()
            } else {
                viewPager.setCurrentItem(0, true)
            }
        }

        // Bluetooth discovery starts on open only when the stored preference is exactly "YES".
        if (getFromPreference("document_printing") == "YES") {
            handlerPrint.findBluetooth()
        }
    }

    /**
     * Logs each permission with its grant result; if any is denied and the request code is 10, a
     * dialog lets the user retry discovery or cancel with a toast. Other request codes are only
     * logged.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissions.forEachIndexed { i: Int, permission: String ->
            Log.d("Permissions", "$permission: ${grantResults[i]}")
        }
        if (grantResults.contains(PackageManager.PERMISSION_DENIED)) {
            if (requestCode == 10) {
                DialogGeneric("Permission", "Please allow Bluetooth permission to connect to the printer.", "OK", { dialog, _ ->
                    dialog.dismiss()
                    handlerPrint.findBluetooth()
                }, "CANCEL", { dialog, _ ->
                    dialog.dismiss()
                    handlerAlert.setToast("Bluetooth Error")
                }).show(fm, "Dialog Generic")
            }
        }
    }

    /**
     * setOptionalIconsVisible belongs to a restricted library class, hence the suppression; it
     * makes icons appear beside overflow items.
     */
    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.document_menu, menu)
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
        // edit and print are only available for saved documents whose form has been built
        menu.findItem(R.id.edit_button).isVisible = document.number.isNotEmpty() && this::fragmentInfo.isInitialized
        menu.findItem(R.id.print_button).isVisible = document.number.isNotEmpty() && this::fragmentInfo.isInitialized
        return true
    }

    /**
     * Handles sync, edit, printer settings and print; every path returns the superclass result, so
     * no item is marked consumed here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_button -> {
                // No search is built on this screen, so each branch checks its fragment exists.
                if (this::fragmentCustomerSearch.isInitialized && fragmentCustomerSearch.isVisible) {
                    fragmentCustomerSearch.loading(true)
                    retrieveCustomerList {
                        fragmentCustomerSearch.populate()
                        fragmentCustomerSearch.loading(false)
                        handlerAlert.setToast("Synced")
                    }
                } else if (this::fragmentSiteSearch.isInitialized && fragmentSiteSearch.isVisible) {
                    fragmentSiteSearch.loading(true)
                    retrieveCustomerList {
                        fragmentSiteSearch.populate()
                        fragmentSiteSearch.loading(false)
                        handlerAlert.setToast("Synced")
                    }
                } else if (this::fragmentStockItemList.isInitialized && fragmentStockItemList.isVisible) {
                    // For the stock list, populate takes a callback, so the spinner and toast wait
                    // until the list has been refilled.
                    fragmentStockItemList.loading(true)
                    retrieveStockList {
                        fragmentStockItemList.populate {
                            fragmentStockItemList.loading(false)
                            handlerAlert.setToast("Synced")
                        }
                    }
                }
            }

            // Switches the form to edit mode and shows the save button; only this item is hidden,
            // and a later invalidateOptionsMenu recomputes its visibility from the document
            // number.
            R.id.edit_button -> {
                handlerAlert.setToast("Edit Mode")
                isEdit = true
                fragmentInfo.setEdit(true)
                actionButton.visibility = View.VISIBLE
                item.isVisible = false
            }

            // The dialog receives the system Bluetooth adapter taken from BluetoothManager.
            R.id.printer_setting_button -> {
                val bluetoothManager: BluetoothManager =
                    getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                DialogPrinter(bluetoothManager.adapter).show(fm, "Dialog Printer")
            }
            
            // Prints only when the form validates and no print is running; a tap during a print is
            // ignored without a message.
            R.id.print_button -> {
                validatePrint().let { isValid ->
                    if (isValid) {
                        if (!isPrinting) printDocument()
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds the pager with a single "Information" page. The mediator names each tab from the
     * adapter's page titles, and fragmentInfo is taken from adapter position 0, so it is the same
     * instance the pager shows.
     */
    private fun initViewPager() {
        viewPagerAdapter = ViewPagerAdapter(
            fm,
            lifecycle
        )
        viewPagerAdapter.addFragment(FragmentInfo(), "Information")

        viewPagerAdapter.notifyItemRangeInserted(0, 2)
        viewPager.adapter = viewPagerAdapter
        // A high offscreen limit keeps pages alive when off screen, so form state is not lost on
        // tab changes.
        viewPager.offscreenPageLimit = 10
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = viewPagerAdapter.getPageTitle(position)
            viewPager.setCurrentItem(tab.position, true)
        }.attach()

        fragmentInfo = viewPagerAdapter.getFragment(0) as FragmentInfo
    }

    /**
     * Opens the stock item list over fragment_container with a back-stack entry, so Back returns
     * to the form; an invalid form instead returns the pager to page 0.
     */
    fun newDocument() {
        if (fragmentInfo.validateInputs()) {
            fm.beginTransaction().setCustomAnimations(
                R.anim.slide_up,
                R.anim.slide_down,
                R.anim.slide_up,
                R.anim.slide_down
            ).replace(R.id.fragment_container, fragmentStockItemList)
                .addToBackStack("Stock Item List").commit()
        } else {
            viewPager.setCurrentItem(0, true)
        }
    }

    /**
     * Slides the customer search over fragment_container, adding a "Search" back-stack entry.
     */
    fun searchCustomer() {
        // This screen builds no customer search, so there is nothing to show.
        if (!this::fragmentCustomerSearch.isInitialized) return
        fm.beginTransaction().setCustomAnimations(
            R.anim.slide_up,
            R.anim.slide_down,
            R.anim.slide_up,
            R.anim.slide_down
        ).replace(R.id.fragment_container, fragmentCustomerSearch)
            .addToBackStack("Search").commit()
    }

    fun searchSite() {
        // A customer without sites stops the search; with no customer chosen, the search opens
        // without this check, if this screen has built one.
        if (!this::fragmentSiteSearch.isInitialized) return
        if (selectedCustomer != null) {
            if (selectedCustomer!!.sites.isEmpty()) {
                handlerAlert.setToast("No sites for this customer")
                return
            }
        }

        fm.beginTransaction().setCustomAnimations(
            R.anim.slide_up,
            R.anim.slide_down,
            R.anim.slide_up,
            R.anim.slide_down
        ).replace(R.id.fragment_container, fragmentSiteSearch)
            .addToBackStack("Search").commit()
    }

    /**
     * Posts the user name from the stored user file, the session token and the document id to the
     * view endpoint. result and content start as RESULT_ERROR and empty text, which is what the UI
     * branch sees if the coroutine ends without assigning them.
     */
    private fun retrieveDocumentDetails() {
        loading(true)
        
        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject().apply {
            put("user_name", user.username)
            put("session_token", getFromPreference(getString(R.string.session_token)))
            put("id", document.id)
        }

        var result = HandlerApi.RESULT_ERROR
        var content = ""
        lifecycleScope.launch(Dispatchers.IO) {
            val res = handlerApi.httpPost("document/temp_receipt/view.php", postData)
            result = res.first
            content = res.second
        }.invokeOnCompletion {
            // invokeOnCompletion may run off the main thread, so all view and document work is
            // moved back to the UI thread.
            this.runOnUiThread {
                when (result) {
                    HandlerApi.RESULT_NO_NETWORK,
                    HandlerApi.RESULT_ERROR -> {
                        handlerAlert.setToast(content)
                    }

                    // invalid session
                    HandlerApi.RESULT_EXPIRED -> {
                        val responseJSON = JSONObject(content)
                        val session = responseJSON.getJSONObject("session")
                        handlerAlert.setToast(session.getString("message"))
                        logout(true)
                    }

                    HandlerApi.RESULT_SUCCESS -> {
                        // Copies eight fields from the "response" object into document; any
                        // missing key makes getString throw.
                        val responseJSON = JSONObject(content)
                        val response = responseJSON.getJSONObject("response")
                        document.id = response.getString("id")
                        document.date = response.getString("document_date")
                        document.receivedFrom = response.getString("received_from")
                        document.receivedBy = response.getString("received_by")
                        document.remark = response.getString("remark")
                        document.payBy = response.getString("pay_by")
                        document.chequeNo = response.getString("cheque_no")
                        document.totalAmount = response.getString("total_amount")
                        
                        // The pager is built only after the details arrive, so the info fragment
                        // first sees a filled document; on any failure no pager is created and
                        // fragmentInfo stays unset, so the menu keeps edit and print hidden.
                        initViewPager()
                        invalidateOptionsMenu()
                    }
                }

                // Runs after every branch, so the spinner is cleared whatever the result.
                loading(false)
            }
        }
    }

    /**
     * The endpoint depends on the document number: an empty number (a new document) posts to
     * add.php, any other to edit.php; the payload is the same ten fields either way.
     */
    private fun uploadDocument() {
        loading(true)

        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject().apply {
            put("user_name", user.username)
            put("session_token", getFromPreference(getString(R.string.session_token)))
            put("id", document.id)
            put("document_date", document.date)
            put("received_from", document.receivedFrom)
            put("received_by", document.receivedBy)
            put("remark", document.remark)
            put("pay_by", document.payBy)
            put("cheque_no", document.chequeNo)
            put("total_amount", document.totalAmount)
        }

        var result = HandlerApi.RESULT_ERROR
        var content = ""
        lifecycleScope.launch(Dispatchers.IO) {
            val addOrEdit = if (document.number.isNotEmpty()) "edit" else "add"
            val res = handlerApi.httpPost("document/temp_receipt/$addOrEdit.php", postData)
            result = res.first
            content = res.second
        }.invokeOnCompletion {
            this.runOnUiThread {
                when (result) {
                    HandlerApi.RESULT_NO_NETWORK,
                    HandlerApi.RESULT_ERROR -> {
                        handlerAlert.setToast(content)
                    }

                    // invalid session
                    HandlerApi.RESULT_EXPIRED -> {
                        val responseJSON = JSONObject(content)
                        val session = responseJSON.getJSONObject("session")
                        handlerAlert.setToast(session.getString("message"))
                        logout(true)
                    }

                    // Shows the server message, then for a first save stores the returned
                    // document_no and header_id so that later saves go to edit.php and the menu
                    // shows edit and print.
                    HandlerApi.RESULT_SUCCESS -> {
                        val responseJSON = JSONObject(content)
                        val response = responseJSON.getJSONObject("response")
                        handlerAlert.setToast(response.getString("message"))

                        if (document.number.isEmpty()) {
                            val documentNo = response.getString("document_no")
                            val headerId = response.getString("header_id")

                            document.number = documentNo
                            document.id = headerId

                            fragmentInfo.updateDocumentNumber()
                        }

                        // Whether added or edited, the screen returns to read-only: button hidden,
                        // form locked, menu rebuilt.
                        actionButton.text = "Edit"
                        actionButton.visibility = View.GONE
                        isEdit = false

                        fragmentInfo.setEdit(false)

                        setSupportActionBar(toolbar)
                        invalidateOptionsMenu()
                        toolbar.setNavigationOnClickListener { onBackPressed() }

                        loading(false)
                    }
                }

                // Non-success results, including any code not matched above, clear the spinner
                // here; the success branch has already cleared it.
                if (result != HandlerApi.RESULT_SUCCESS) {
                    loading(false)
                }
            }
        }
    }

    /**
     * Saves the form into document and starts discovery before the print job, then prints on the
     * IO dispatcher. Exceptions are logged and swallowed, and the completion handler clears the
     * spinner and isPrinting on the UI thread whether the print succeeded or not.
     */
    private fun printDocument() {
        isPrinting = true
        loading(true)
        fragmentInfo.saveDocument()
        handlerPrint.findBluetooth()
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                handlerPrint.initPrintDocument(document, documentType)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.invokeOnCompletion {
            this.runOnUiThread {
                loading(false)
                isPrinting = false
            }
        }
    }

    /**
     * Printing uses the same form check as saving.
     */
    private fun validatePrint(): Boolean {
        return fragmentInfo.validateInputs()
    }
}
