/*
 * A base screen that builds shared helper objects for its subclasses, keeps string settings in
 * private shared preferences, runs the sign-out flow and shows or hides a loading overlay. Its
 * fetch methods each clear one or more local SQLite tables, then POST the stored user name and
 * session token to a server script on an IO coroutine. Back on the UI thread they store the parsed
 * rows and call their callback only when the request succeeds, so a chain of fetches stops at the
 * first failure. An expired session leads to ActivityMain's sessionExpired or a forced logout.
 * Splash and login screens do not finish at once; they set shouldFinish and are finished in
 * onStop.
 */
package com.rentanor.main.activities

import android.app.ActivityOptions
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.rentanor.R
import com.rentanor.enums.DayParting
import com.rentanor.handlers.HandlerAlert
import com.rentanor.handlers.HandlerApi
import com.rentanor.handlers.HandlerDateTime
import com.rentanor.handlers.HandlerFiles
import com.rentanor.handlers.HandlerPermission
import com.rentanor.handlers.HandlerPhoto
import com.rentanor.handlers.HandlerPrint
import com.rentanor.handlers.HandlerSQLite
import com.rentanor.handlers.HandlerUpdate
import com.rentanor.handlers.HandlerUtilities
import com.rentanor.login.activities.ActivityLogin
import com.rentanor.main.dialogs.DialogGeneric
import com.rentanor.profiles.Customer
import com.rentanor.profiles.PaymentMode
import com.rentanor.profiles.PriceGroup
import com.rentanor.profiles.Route
import com.rentanor.profiles.RoutePlanning
import com.rentanor.profiles.Site
import com.rentanor.profiles.User
import com.rentanor.profiles.Vendor
import com.rentanor.profiles.VendorSpecialPriceItem
import com.rentanor.profiles.Warehouse
import com.rentanor.splash.activities.ActivitySplash
import java.time.DayOfWeek
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Open base for the app's screens; every lateinit field below is set in onCreate, so subclasses
 * may use them only after calling super.onCreate.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Helpers are built in onCreate from this activity, so each screen gets its own set;
     * handlerSQLite is the exception, taken from HandlerSQLite.getInstance.
     */
    lateinit var handlerAlert: HandlerAlert
    lateinit var handlerUtilities: HandlerUtilities
    lateinit var handlerPermission: HandlerPermission
    lateinit var handlerDateTime: HandlerDateTime
    lateinit var handlerPhoto: HandlerPhoto
    lateinit var handlerFiles: HandlerFiles
    lateinit var handlerApi: HandlerApi
    lateinit var handlerSQLite: HandlerSQLite
    lateinit var handlerUpdate: HandlerUpdate
    lateinit var handlerPrint: HandlerPrint
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread.
     */
    lateinit var handler: Handler

    /**
     * Assigned at the end of onCreate; reading or writing a preference before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sharedPreference: SharedPreferences

    lateinit var fm: FragmentManager

    /**
     * Set by logout and by finish on splash or login screens; onStop reads it to finish the screen
     * once it is no longer visible.
     */
    private var shouldFinish = false

    override fun onCreate(savedInstanceState: Bundle?) {
        handlerAlert = HandlerAlert(this, this)
        handlerUtilities = HandlerUtilities(this)
        handlerPermission = HandlerPermission(this, this)
        handlerDateTime = HandlerDateTime()
        handlerPhoto = HandlerPhoto(this, this)
        handlerFiles = HandlerFiles(this, this)
        handlerApi = HandlerApi(this)
        handlerSQLite = HandlerSQLite.getInstance(this)
        handlerUpdate = HandlerUpdate(this)
        handlerPrint = HandlerPrint(this, this)

        handler = Handler(Looper.getMainLooper())
        // After the handlers: the fragments a recreated screen gets back in super.onCreate read them.
        super.onCreate(savedInstanceState)

        fm = supportFragmentManager

        // The file name comes from a string resource, so every screen that extends this class
        // reads and writes the same preference file.
        sharedPreference = getSharedPreferences(getString(R.string.shared_preference), MODE_PRIVATE)
    }

    /**
     * apply writes in the background, but a getFromPreference call made right after already sees
     * the new value.
     */
    fun writeToPreference(key: String, value: String) {
        val editor = sharedPreference.edit()
        editor.putString(key, value)
        editor.apply()
    }

    /**
     * A key that was never written gives "", which is also what logout stores to clear the session
     * token.
     */
    fun getFromPreference(key: String): String {
        return sharedPreference.getString(key, "").toString()
    }

    /**
     * With isExpired true the screen goes straight to login; otherwise the user must confirm in a
     * dialog first. appLogo, when given, is shared with the login screen as a scene-transition
     * element.
     */
    fun logout(isExpired: Boolean = false, appLogo: View? = null) {
        val navigateToLogin = fun() {
            // Clearing the token first means later requests from any screen send an empty
            // session_token.
            writeToPreference(getString(R.string.session_token), "")
            if (appLogo != null) {
                val options = ActivityOptions.makeSceneTransitionAnimation(this, appLogo, getString(R.string.logo_shared_element_name))
                startActivity(Intent(this, ActivityLogin::class.java), options.toBundle())
            } else {
                startActivity(Intent(this, ActivityLogin::class.java))
            }
            // The screen is not finished here; onStop finishes it once ActivityLogin covers it.
            shouldFinish = true
        }
        // An expired session skips the confirmation, since the fetch methods call logout(true)
        // after showing the server's message.
        if (isExpired) navigateToLogin()
        else DialogGeneric("Sign Out", "Are you sure you want to sign out?",
            "YES", { dialog, _ ->
                dialog.dismiss()
                // The dialog is dismissed before navigating, so it is not left attached to a
                // screen that is about to finish.
                navigateToLogin()
            }, "NO"
        ).show(fm, "Dialog Generic")
    }

    override fun onBackPressed() {
        // super.finish is called directly because this class's own finish only sets a flag for
        // these two screens.
        if (this is ActivitySplash || this is ActivityLogin) super.finish()
        else super.onBackPressed()
    }

    override fun finish() {
        // For splash and login, a call to finish only marks the screen; it actually closes in
        // onStop. Callers must not expect it to be gone right after the call.
        if (this is ActivitySplash || this is ActivityLogin) shouldFinish = true
        else super.finish()
    }

    fun loading(isLoading: Boolean) {
        // Layouts without a progress_frame view are skipped, so screens without the overlay can
        // still call this.
        findViewById<FrameLayout>(R.id.progress_frame)?.let {
            it.visibility = if (isLoading) View.VISIBLE else View.GONE
        }
    }

    override fun onStop() {
        super.onStop()
        // This is the point where deferred finishes from logout and from finish on splash or login
        // take effect.
        if (shouldFinish) super.finish()
    }

    /**
     * Runs the company profile request first and the payment mode list only after it succeeds,
     * then the route, price group, warehouse, vendor, customer and stock lists, then calls
     * callBack. A failure at any step leaves callBack uncalled.
     */
    fun retrieveGeneralProfiles(callBack: () -> Unit) {
        retrieveCompanyProfile {
            retrievePaymentModeList {
                // Each request starts only from inside the success branch of the one before, so
                // they run one after another, never in parallel. RetrieveGeneralProfilesStep is
                // built with this activity and the caller's callBack and invoked at once.
                retrieveRouteList { retrievePriceGroupList { retrieveWarehouseList { retrieveVendorList { RetrieveGeneralProfilesStep(this, callBack)() } } } }
            }
        }
    }

    /**
     * On success it stores company_name and company_address in preferences before calling
     * callBack; every other outcome shows a toast and stops there.
     */
    private fun retrieveCompanyProfile(callBack: () -> Unit) {
        // The user record is read from a local file on the calling thread, before the request is
        // sent.
        val user = handlerFiles.readFile("user", User::class.java)

        val postData = JSONObject()
        postData.put("user_name", user.username)
        postData.put("session_token", getFromPreference(getString(R.string.session_token)))

        // These defaults hold if the coroutine ends without assigning them, for example when it is
        // cancelled, so the completion handler then shows an error toast with empty text.
        var result = HandlerApi.RESULT_ERROR
        var content = ""

        // lifecycleScope cancels this request when the activity is destroyed; the completion
        // handler still runs in that case.
        lifecycleScope.launch(Dispatchers.IO) {
            val res = handlerApi.httpPost("company_profile.php", postData)
            result = res.first
            content = res.second
        }.invokeOnCompletion {
            this.runOnUiThread {
                when (result) {
                    // For network and general errors the text returned by httpPost is shown as the
                    // toast message.
                    HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> handlerAlert.setToast(content)
                    // An expired response must carry a session object with a message; that message
                    // is shown before the session is ended.
                    HandlerApi.RESULT_EXPIRED -> {
                        val responseJSON = JSONObject(content)
                        val sessionJSON = responseJSON.getJSONObject("session")
                        val message = sessionJSON.getString("message")
                        handlerAlert.setToast(message)
                        // ActivityMain ends the session through its own sessionExpired; any other
                        // screen logs out without the confirmation dialog.
                        if (this is ActivityMain) sessionExpired()
                        else logout(true)
                    }
                    HandlerApi.RESULT_SUCCESS -> {
                        val responseJSON = JSONObject(content).getJSONObject("response")
                        val companyName = responseJSON.getString("company_name")
                        val companyAddress = responseJSON.getString("address")
                        writeToPreference("company_name", companyName)
                        writeToPreference("company_address", companyAddress)

                        // callBack runs only after both preferences are written, so the next step
                        // can read the company details.
                        callBack()
                    }
                }
            }
        }
    }

    /**
     * The local route table is emptied before the request, so it stays empty if the request then
     * fails. If the delete fails, no request is sent and callBack is never called.
     */
    private fun retrieveRouteList(callBack: () -> Unit) {
        if (handlerSQLite.deleteAll("route")) {
            val user = handlerFiles.readFile("user", User::class.java)
            val postData = JSONObject()
            postData.put("user_name", user.username)
            postData.put("session_token", getFromPreference(getString(R.string.session_token)))

            var result = HandlerApi.RESULT_ERROR
            var content = ""
            lifecycleScope.launch(Dispatchers.IO) {
                val res = handlerApi.httpPost("route_list.php", postData)
                result = res.first
                content = res.second
            }.invokeOnCompletion {
                this.runOnUiThread {
                    when (result) {
                        HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> handlerAlert.setToast(content)
                        HandlerApi.RESULT_EXPIRED -> {
                            val responseJSON = JSONObject(content)
                            val sessionJSON = responseJSON.getJSONObject("session")
                            val message = sessionJSON.getString("message")
                            handlerAlert.setToast(message)
                            if (this is ActivityMain) sessionExpired()
                            else logout(true)
                        }
                        // Each element of the response array becomes one Route row with its code
                        // and name, saved one at a time through createSQLite.
                        HandlerApi.RESULT_SUCCESS -> {
                            val responseJSONArray = JSONObject(content).getJSONArray("response")
                            val length = responseJSONArray.length()
                            for (i in 0 until length) {
                                val routeJSON = responseJSONArray.getJSONObject(i)
                                val route = Route()
                                route.code = routeJSON.getString("code")
                                route.name = routeJSON.getString("name")

                                route.createSQLite(handlerSQLite)
                            }

                            // Reached only after every row has been written, including for an
                            // empty array, which leaves the table empty.
                            callBack()
                        }
                    }
                }
            }
        } else {
            handlerAlert.setToast("Failed to delete route")
        }
    }

    /**
     * Same flow as the route list, for price groups: clear the table, fetch, store the code and
     * name of each entry, then call callBack.
     */
    private fun retrievePriceGroupList(callBack: () -> Unit) {
        if (handlerSQLite.deleteAll("price_group")) {
            val user = handlerFiles.readFile("user", User::class.java)
            val postData = JSONObject()
            postData.put("user_name", user.username)
            postData.put("session_token", getFromPreference(getString(R.string.session_token)))

            var result = HandlerApi.RESULT_ERROR
            var content = ""
            lifecycleScope.launch(Dispatchers.IO) {
                val res = handlerApi.httpPost("price_group_list.php", postData)
                result = res.first
                content = res.second
            }.invokeOnCompletion {
                this.runOnUiThread {
                    when (result) {
                        HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> handlerAlert.setToast(content)
                        HandlerApi.RESULT_EXPIRED -> {
                            val responseJSON =  JSONObject(content)
                            val sessionJSON = responseJSON.getJSONObject("session")
                            val message = sessionJSON.getString("message")
                            handlerAlert.setToast(message)
                            if (this is ActivityMain) sessionExpired()
                            else logout(true)
                        }
                        HandlerApi.RESULT_SUCCESS -> {
                            val responseJSONArray = JSONObject(content).getJSONArray("response")
                            val length = responseJSONArray.length()
                            for (i in 0 until length) {
                                val priceGroupJSON = responseJSONArray.getJSONObject(i)
                                val priceGroup = PriceGroup()
                                priceGroup.code = priceGroupJSON.getString("code")
                                priceGroup.name = priceGroupJSON.getString("name")

                                priceGroup.createSQLite(handlerSQLite)
                            }

                            callBack()
                        }
                    }
                }
            }
        } else {
            handlerAlert.setToast("Failed to delete price_group")
        }
    }

    /**
     * Same flow as the route list, but each warehouse also stores an address; the JSON code and
     * name keys map to warehouse_code and warehouse_name.
     */
    private fun retrieveWarehouseList(callBack: () -> Unit) {
        if (handlerSQLite.deleteAll("warehouse")) {
            val user = handlerFiles.readFile("user", User::class.java)
            val postData = JSONObject()
            postData.put("user_name", user.username)
            postData.put("session_token", getFromPreference(getString(R.string.session_token)))

            var result = HandlerApi.RESULT_ERROR
            var content = ""
            lifecycleScope.launch(Dispatchers.IO) {
                val res = handlerApi.httpPost("warehouse_list.php", postData)
                result = res.first
                content = res.second
            }.invokeOnCompletion {
                this.runOnUiThread {
                    when (result) {
                        HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> handlerAlert.setToast(content)
                        HandlerApi.RESULT_EXPIRED -> {
                            val responseJSON = JSONObject(content)
                            val sessionJSON = responseJSON.getJSONObject("session")
                            val message = sessionJSON.getString("message")
                            handlerAlert.setToast(message)
                            if (this is ActivityMain) sessionExpired()
                            else logout(true)
                        }
                        HandlerApi.RESULT_SUCCESS -> {
                            val responseJSONArray = JSONObject(content).getJSONArray("response")
                            val length = responseJSONArray.length()
                            for (i in 0 until length) {
                                val warehouseJSON = responseJSONArray.getJSONObject(i)
                                val warehouse = Warehouse()
                                warehouse.warehouse_code = warehouseJSON.getString("code")
                                warehouse.warehouse_name = warehouseJSON.getString("name")
                                warehouse.address = warehouseJSON.getString("address")

                                warehouse.createSQLite(handlerSQLite)
                            }

                            callBack()
                        }
                    }
                }
            }
        } else {
            handlerAlert.setToast("Failed to delete warehouse")
        }
    }

    /**
     * Called on its own, not from retrieveGeneralProfiles.
     */
    fun retrieveStockList(callBack: () -> Unit) {
        // Stock is fetched in pages of 10; the starting index and running count are passed to
        // retrieveStockBatches, which carries on the paging.
        val batchSize = 10
        var currentBatchIndex = 0
        var totalStockCount = 0

        // The || chain stops at the first failed delete, so later tables are not attempted. For
        // example, if uom fails, stock_item is already empty but price still holds old rows.
        if (!handlerSQLite.deleteAll("stock_item") ||
            !handlerSQLite.deleteAll("uom") ||
            !handlerSQLite.deleteAll("price")) {
            handlerAlert.setToast("Failed to delete tables")
            return
        }

        // The user and token are read here on the UI thread and passed in as values, so the IO
        // coroutine does not read preferences itself.
        val user = handlerFiles.readFile("user", User::class.java)
        val sessionToken = getFromPreference(getString(R.string.session_token))

        lifecycleScope.launch(Dispatchers.IO) {
            // Ref.IntRef boxes are mutable, so the callee can move the batch index and running
            // count forward in place. It runs on an IO thread inside lifecycleScope and is
            // cancelled with the activity.
            retrieveStockBatches(
                user, sessionToken, Ref.IntRef().apply { element = currentBatchIndex }, batchSize,
                Ref.IntRef().apply { element = totalStockCount }, callBack
            )
        }
    }

    /**
     * Clears vendors before the request but clears vendor special prices only after a successful
     * response, so a failed request leaves the old special prices in place.
     */
    fun retrieveVendorList(callBack: () -> Unit) {
        if (!handlerSQLite.deleteAll("vendor")) {
            handlerAlert.setToast("Failed to delete vendor")
            return
        }

        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject()
        postData.put("user_name", user.username)
        postData.put("session_token", getFromPreference(getString(R.string.session_token)))

        var result = HandlerApi.RESULT_ERROR
        var content = ""
        lifecycleScope.launch(Dispatchers.IO) {
            val res = handlerApi.httpPost("vendor_list.php", postData)
            result = res.first
            content = res.second
        }.invokeOnCompletion {
            this.runOnUiThread {
                when (result) {
                    HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> handlerAlert.setToast(content)
                    HandlerApi.RESULT_EXPIRED -> {
                        val responseJSON = JSONObject(content)
                        val sessionJSON = responseJSON.getJSONObject("session")
                        val message = sessionJSON.getString("message")
                        handlerAlert.setToast(message)
                        if (this is ActivityMain) sessionExpired()
                        else logout(true)
                    }
                    HandlerApi.RESULT_SUCCESS -> {
                        // If this delete fails, no vendor is stored and callBack is not called,
                        // leaving the vendor table empty.
                        if (!handlerSQLite.deleteAll("vendor_special_price")) {
                            handlerAlert.setToast("Failed to delete vendor_special_price")
                        } else {
                            val responseJSONArray = JSONObject(content).getJSONArray("response")
                            val length = responseJSONArray.length()
                            for (i in 0 until length) {
                                val vendorJSON = responseJSONArray.getJSONObject(i)
                                val vendor = Vendor()
                                vendor.id = vendorJSON.getString("id")
                                vendor.vendor_code = vendorJSON.getString("code")
                                vendor.vendor_name = vendorJSON.getString("name")
                                vendor.address = vendorJSON.getString("address")
                                vendor.contact_person = vendorJSON.getString("contact_person")
                                vendor.telephone = vendorJSON.getString("telephone")
                                vendor.mobile_phone = vendorJSON.getString("mobile_phone")
                                vendor.email = vendorJSON.getString("email")
                                vendor.latitude = vendorJSON.getString("latitude")
                                vendor.longitude = vendorJSON.getString("longitude")
                                vendor.remark = vendorJSON.getString("remark")

                                // Each vendor's valid_specials entries are saved as separate rows
                                // linked back to the vendor through vendorCode.
                                val validSpecialPriceItemList = vendorJSON.getJSONArray("valid_specials")
                                val lengthValidSpecialItem = validSpecialPriceItemList.length()
                                for (itemIndex in 0 until lengthValidSpecialItem) {

                                    val validSpecialPriceItemJSON =
                                        validSpecialPriceItemList.getJSONObject(itemIndex)

                                    val validSpecialPriceItem = VendorSpecialPriceItem()
                                    // The vendor code is read again from the vendor object, so
                                    // every special price row points to the vendor it was nested
                                    // under.
                                    validSpecialPriceItem.vendorCode = vendorJSON.getString("code")
                                    validSpecialPriceItem.itemCode =
                                        validSpecialPriceItemJSON.getString("item_code")
                                    validSpecialPriceItem.itemName =
                                        validSpecialPriceItemJSON.getString("item_name")
                                    validSpecialPriceItem.type =
                                        validSpecialPriceItemJSON.getString("type")
                                    validSpecialPriceItem.spType =
                                        validSpecialPriceItemJSON.getString("sp_type")
                                    validSpecialPriceItem.priceType =
                                        validSpecialPriceItemJSON.getString("price_type")
                                    validSpecialPriceItem.categoryCode =
                                        validSpecialPriceItemJSON.getString("category_code")
                                    validSpecialPriceItem.value =
                                        validSpecialPriceItemJSON.getDouble("value")
                                    validSpecialPriceItem.validFrom =
                                        validSpecialPriceItemJSON.getString("valid_from")
                                    validSpecialPriceItem.validTo =
                                        validSpecialPriceItemJSON.getString("valid_to")
                                    validSpecialPriceItem.createSQLite(handlerSQLite)
                                }

                                // The vendor row is written after all of its special price rows;
                                // table_name selects the vendor table in createSQLite.
                                vendor.createSQLite(handlerSQLite, hashMapOf("table_name" to "vendor"))
                            }

                            // Called once, after all vendors and their special prices are stored.
                            callBack()
                        }
                    }
                }
            }
        }
    }

    /**
     * Customers and their sites are cleared in that order. If the site delete fails, the customer
     * table is already empty and no request is sent.
     */
    fun retrieveCustomerList(callBack: () -> Unit) {
        if (!handlerSQLite.deleteAll("customer")) {
            handlerAlert.setToast("Failed to delete customer")
            return
        }
        if (!handlerSQLite.deleteAll("site")) {
            handlerAlert.setToast("Failed to delete site")
            return
        }

        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject()
        postData.put("user_name", user.username)
        postData.put("session_token", getFromPreference(getString(R.string.session_token)))

        var result = HandlerApi.RESULT_ERROR
        var content = ""
        lifecycleScope.launch(Dispatchers.IO) {
            val res = handlerApi.httpPost("customer_list.php", postData)
            result = res.first
            content = res.second
        }.invokeOnCompletion {
            this.runOnUiThread {
                when (result) {
                    HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> handlerAlert.setToast(content)
                    HandlerApi.RESULT_EXPIRED -> {
                        val responseJSON = JSONObject(content)
                        val sessionJSON = responseJSON.getJSONObject("session")
                        val message = sessionJSON.getString("message")
                        handlerAlert.setToast(message)
                        if (this is ActivityMain) sessionExpired()
                        else logout(true)
                    }
                    HandlerApi.RESULT_SUCCESS -> {
                        val responseJSONArray = JSONObject(content).getJSONArray("response")
                        val length = responseJSONArray.length()
                        for (i in 0 until length) {
                            val customerJSON = responseJSONArray.getJSONObject(i)
                            val customer = Customer()
                            customer.id = customerJSON.getString("id")
                            customer.code = customerJSON.getString("code")
                            customer.name = customerJSON.getString("name")
                            customer.address = customerJSON.getString("address")
                            customer.telephone = customerJSON.getString("telephone")
                            customer.contactPerson = customerJSON.getString("contact_person")
                            customer.mobilePhone = customerJSON.getString("mobile_phone")
                            customer.email = customerJSON.getString("email")
                            customer.customerGroup = customerJSON.getString("group_code")
                            customer.remark = customerJSON.getString("remark")

                            // Sites are collected into customer.sites before createSQLite is
                            // called, so they are on the object when it is saved.
                            val siteJSONArray = customerJSON.getJSONArray("sites")
                            val sitesLength = siteJSONArray.length()
                            for (j in 0 until sitesLength) {
                                val siteJSON = siteJSONArray.getJSONObject(j)
                                val site = Site()
                                site.id = siteJSON.getString("id")
                                site.code = siteJSON.getString("code")
                                site.name = siteJSON.getString("name")
                                site.address = siteJSON.getString("address")
                                customer.sites.add(site)
                            }

                            // table_name selects the customer table; retrieveCashCustomerList
                            // passes the same Customer type with a different table name.
                            customer.createSQLite(handlerSQLite, hashMapOf("table_name" to "customer"))
                        }

                        callBack()
                    }
                }
            }
        }
    }

    /**
     * Same flow as the customer list, but there are no sites or group code, and rows go to the
     * cash_customer table.
     */
    fun retrieveCashCustomerList(callBack: () -> Unit) {
        if (handlerSQLite.deleteAll("cash_customer")) {
            val user = handlerFiles.readFile("user", User::class.java)
            val postData = JSONObject()
            postData.put("user_name", user.username)
            postData.put("session_token", getFromPreference(getString(R.string.session_token)))

            var result = HandlerApi.RESULT_ERROR
            var content = ""
            lifecycleScope.launch(Dispatchers.IO) {
                val res = handlerApi.httpPost("cash_customer_list.php", postData)
                result = res.first
                content = res.second
            }.invokeOnCompletion {
                this.runOnUiThread {
                    when (result) {
                        HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> handlerAlert.setToast(content)
                        HandlerApi.RESULT_EXPIRED -> {
                            val responseJSON = JSONObject(content)
                            val sessionJSON = responseJSON.getJSONObject("session")
                            val message = sessionJSON.getString("message")
                            handlerAlert.setToast(message)
                            if (this is ActivityMain) sessionExpired()
                            else logout(true)
                        }
                        HandlerApi.RESULT_SUCCESS -> {
                            val responseJSONArray = JSONObject(content).getJSONArray("response")
                            val length = responseJSONArray.length()
                            for (i in 0 until length) {
                                val customerJSON = responseJSONArray.getJSONObject(i)
                                val customer = Customer()
                                customer.id = customerJSON.getString("id")
                                customer.code = customerJSON.getString("code")
                                customer.name = customerJSON.getString("name")
                                customer.address = customerJSON.getString("address")
                                // For cash customers the JSON telephone value goes into contact,
                                // not telephone as in the regular customer list.
                                customer.contact = customerJSON.getString("telephone")
                                customer.contactPerson = customerJSON.getString("contact_person")
                                customer.mobilePhone = customerJSON.getString("mobile_phone")
                                customer.email = customerJSON.getString("email")
                                customer.remark = customerJSON.getString("remark")

                                // The same Customer.createSQLite is used, with table_name pointing
                                // it at cash_customer.
                                customer.createSQLite(handlerSQLite, hashMapOf("table_name" to "cash_customer"))
                            }

                            callBack()
                        }
                    }
                }
            }
        } else {
            handlerAlert.setToast("Failed to delete cash_customer")
        }
    }

    /**
     * Each response entry names a customer and the days it is planned for; each entry is stored as
     * one RoutePlanning row.
     */
    fun retrieveRoutePlanningList(callBack: () -> Unit) {
        if (handlerSQLite.deleteAll("route_planning")) {
            val user = handlerFiles.readFile("user", User::class.java)
            val postData = JSONObject()
            postData.put("user_name", user.username)
            postData.put("session_token", getFromPreference(getString(R.string.session_token)))

            var result = HandlerApi.RESULT_ERROR
            var content = ""
            lifecycleScope.launch(Dispatchers.IO) {
                val res = handlerApi.httpPost("route_planning.php", postData)
                result = res.first
                content = res.second
            }.invokeOnCompletion {
                this.runOnUiThread {
                    when (result) {
                        HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> handlerAlert.setToast(content)
                        HandlerApi.RESULT_EXPIRED -> {
                            val responseJSON = JSONObject(content)
                            val sessionJSON = responseJSON.getJSONObject("session")
                            val message = sessionJSON.getString("message")
                            handlerAlert.setToast(message)
                            if (this is ActivityMain) sessionExpired()
                            else logout(true)
                        }
                        HandlerApi.RESULT_SUCCESS -> {
                            val responseJSONArray = JSONObject(content).getJSONArray("response")
                            val length = responseJSONArray.length()
                            for (i in 0 until length) {
                                val responseJSON = responseJSONArray.getJSONObject(i)
                                val routePlanning = RoutePlanning()
                                // Only the id, code and name of the customer already held by the
                                // RoutePlanning object are filled in here.
                                val customer = routePlanning.customer
                                customer.id = responseJSON.getString("customer_id")
                                customer.code = responseJSON.getString("customer_code")
                                customer.name = responseJSON.getString("customer_name")

                                // Every entry of days is a string that turns into one pair of
                                // weekday and day part.
                                val days = responseJSON.getJSONArray("days")
                                val daysLength = days.length()
                                for (dayIndex in 0 until daysLength) {
                                    val day = days.getString(dayIndex)
                                    // A value such as "monday_x" is uppercased and split on "_"
                                    // into ["MONDAY", "X"], giving DayOfWeek.MONDAY paired with
                                    // DayParting.valueOf("X"). valueOf throws
                                    // IllegalArgumentException for a name it does not know, and a
                                    // value with no "_" has no second part, so dayParts[1] throws
                                    // IndexOutOfBoundsException.
                                    val dayParts = day.uppercase().split("_")
                                    routePlanning.days.add(
                                        DayOfWeek.valueOf(dayParts[0]) to DayParting.valueOf(
                                            dayParts[1]
                                        )
                                    )
                                }

                                // Written after all of its days have been added, so the whole plan
                                // for the customer is saved together.
                                routePlanning.createSQLite(handlerSQLite)
                            }

                            callBack()
                        }
                    }
                }
            }
        } else {
            handlerAlert.setToast("Failed to delete route_planning")
        }
    }

    /**
     * Unlike the other fetches, parsing here is wrapped in try blocks, and the response nests
     * status, message and data under a response object.
     */
    fun retrievePaymentModeList(callBack: () -> Unit) {
        if (handlerSQLite.deleteAll("payment_mode")) {
            val user = handlerFiles.readFile("user", User::class.java)
            val postData = JSONObject()
            postData.put("user_name", user.username)
            postData.put("session_token", getFromPreference(getString(R.string.session_token)))

            var result = HandlerApi.RESULT_ERROR
            var content = ""
            lifecycleScope.launch(Dispatchers.IO) {
                val res = handlerApi.httpPost("payment_mode.php", postData)
                result = res.first
                content = res.second
            }.invokeOnCompletion {
                this.runOnUiThread {
                    when (result) {
                        HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> handlerAlert.setToast(content)
                        HandlerApi.RESULT_EXPIRED -> {
                            // If the expired body cannot be parsed, only a generic toast is shown
                            // and the session is not ended.
                            try {
                                val responseJSON = JSONObject(content)
                                val sessionJSON = responseJSON.getJSONObject("session")
                                val message = sessionJSON.getString("message")

                                handlerAlert.setToast(message)

                                if (this is ActivityMain) sessionExpired()
                                else logout(true)

                            } catch (e: Exception) {
                                handlerAlert.setToast("Session expired or invalid.")
                            }
                        }
                        HandlerApi.RESULT_SUCCESS -> {
                            // Any parse error shows its message as a toast and skips callBack,
                            // which stops the retrieveGeneralProfiles chain.
                            try {
                                val responseJSON = JSONObject(content)
                                val responseObj = responseJSON.getJSONObject("response")

                                val status = responseObj.getString("status")
                                val message = responseObj.getString("message")

                                // SUCCESS stores each payment_code and payment_name pair; EMPTY
                                // stores nothing; any other status shows the server's message.
                                if (status == "SUCCESS") {
                                    val dataArray = responseObj.getJSONArray("data")
                                    for (i in 0 until dataArray.length()) {
                                        val modeJSON = dataArray.getJSONObject(i)
                                        val paymentMode = PaymentMode().apply {
                                            code = modeJSON.getString("payment_code")
                                            name = modeJSON.getString("payment_name")
                                        }
                                        paymentMode.createSQLite(handlerSQLite)
                                    }
                                } else if (status == "EMPTY") {
                                    // No payment modes to store
                                } else {
                                    // This path still falls through to callBack, so an unknown
                                    // status does not stop the chain.
                                    handlerAlert.setToast(message)
                                }

                                // Called for all three status cases, so the only way this step
                                // stops the chain is a parse failure.
                                callBack()

                            } catch (e: Exception) {
                                handlerAlert.setToast("Error parsing response: ${e.message}")
                            }
                        }
                    }
                }
            }
        } else {
            // The payment_mode delete failed, so no request is sent and callBack is never called.
            handlerAlert.setToast("Failed to clear payment_mode")
        }
    }

}
