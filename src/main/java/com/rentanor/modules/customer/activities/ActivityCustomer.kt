/*
 * Shows one customer in a three-tab pager (information, sites, statement), starting from the
 * Customer passed in the intent and then refreshing it from the server. onCreate wires the views
 * and pager, then calls retrieveCustomerDetails, which posts the user name, session token and
 * customer id on the IO dispatcher and handles the outcome on the UI thread. On success the shared
 * customer object is overwritten from the response, saved to SQLite, its sites reloaded from the
 * local site table, and the first two fragments repopulate. Any other outcome closes the activity.
 */
package com.rentanor.modules.customer.activities

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.rentanor.R
import com.rentanor.handlers.HandlerApi
import com.rentanor.main.activities.BaseActivity
import com.rentanor.main.adapters.ViewPagerAdapter
import com.rentanor.modules.customer.fragments.FragmentCustomerInfo
import com.rentanor.modules.customer.fragments.FragmentCustomerSites
import com.rentanor.modules.customer.fragments.FragmentCustomerStatement
import com.rentanor.profiles.Customer
import com.rentanor.profiles.Site
import com.rentanor.profiles.User
import androidx.viewpager2.widget.ViewPager2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class ActivityCustomer : BaseActivity() {
    private lateinit var toolbar: MaterialToolbar
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var fab: ExtendedFloatingActionButton

    /**
     * Not private, and retrieveCustomerDetails mutates this same instance in place rather than
     * replacing it, so every holder of the reference sees the refreshed fields.
     */
    lateinit var customer: Customer
    private lateinit var viewPagerAdapter: ViewPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer)

        toolbar = findViewById(R.id.toolbar)
        tabLayout = findViewById(R.id.tab_layout)
        viewPager = findViewById(R.id.viewpager)
        fab = findViewById(R.id.fab)

        // Determine customer data passed from previous activity
        customer = intent.getSerializableExtra("customer") as Customer
        // The title is taken from the intent copy and is not updated when a refreshed name arrives
        // later.
        toolbar.title = customer.name

        // Use the toolbar as the action bar
        setSupportActionBar(toolbar)

        // Initialize the view pager adapter
        viewPagerAdapter = ViewPagerAdapter(fm, lifecycle)
        // Page order matters: retrieveCustomerDetails casts page 0 to FragmentCustomerInfo and
        // page 1 to FragmentCustomerSites, so reordering these calls would make those casts fail.
        viewPagerAdapter.addFragment(FragmentCustomerInfo(), "Information")
        viewPagerAdapter.addFragment(FragmentCustomerSites(), "Sites")
        viewPagerAdapter.addFragment(FragmentCustomerStatement(), "Statement")
        viewPagerAdapter.notifyItemRangeInserted(0,3)
        viewPager.adapter = viewPagerAdapter

        // Give 10 pages limit in memory
        viewPager.offscreenPageLimit = 10

        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = viewPagerAdapter.getPageTitle(position)
            // A tab being configured is not added yet, so its position is still -1 and the pager
            // stays on page 0 (Information); taps on a tab move the pager through the mediator.
            viewPager.setCurrentItem(tab.position, true)
        }.attach()

        // Toolbar Back Button
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // Hide Floating Action Button
        fab.visibility = View.GONE
        fab.text = "Button"

        retrieveCustomerDetails()
    }
    
    private fun retrieveCustomerDetails() {
        loading(true)

        // The user name comes from the locally stored user file and the session token from
        // preferences. The server needs both, plus the customer id, to return the record.
        val user = handlerFiles.readFile("user", User::class.java)

        val postData = JSONObject()
        postData.put("user_name", user.username)
        postData.put("session_token", getFromPreference(getString(R.string.session_token)))
        postData.put("id", customer.id)

        // These defaults are written by the IO coroutine and read in the completion handler. If
        // the coroutine is cancelled before the post returns, they stay unchanged, so the error
        // branch runs with an empty message and the activity then closes.
        var result = HandlerApi.RESULT_ERROR; var content = ""

        lifecycleScope.launch(Dispatchers.IO) {
            val response = handlerApi.httpPost("master/customer/view.php", postData)

            result = response.first; content = response.second
        }.invokeOnCompletion {
            // The completion handler may run on the IO thread, so all toasts, view updates and
            // navigation are posted to the UI thread.
            runOnUiThread {
                when (result) {
                    // Show Toast for errors
                    HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> {
                        handlerAlert.setToast(content)
                    }
                    HandlerApi.RESULT_EXPIRED -> {
                        // Session expires
                        val message = JSONObject(content).getJSONObject("session").getString("message")

                        handlerAlert.setToast(message)
                        logout(true)
                    }
                    HandlerApi.RESULT_SUCCESS -> {
                        // Save changes of customer info to local SQLite
                        val customerJSON = JSONObject(content).getJSONObject("response")

                        // Each getString throws if its key is missing from response, so the server
                        // must send every one of these fields.
                        customer.id = customerJSON.getString("id")
                        customer.code = customerJSON.getString("customer_code")
                        customer.name = customerJSON.getString("customer_name")
                        customer.address = customerJSON.getString("address")
                        customer.contactPerson = customerJSON.getString("contact_person")
                        customer.telephone = customerJSON.getString("telephone")
                        customer.mobilePhone = customerJSON.getString("mobile_phone")
                        customer.email = customerJSON.getString("email")
                        customer.remark = customerJSON.getString("remark")

                        // The refreshed record is written to the local customer table before the
                        // site rows for its code are read back.
                        customer.updateSQLite(handlerSQLite, hashMapOf("table_name" to "customer"))

                        // Pop customer's sites data
                        val resultDataValue = handlerSQLite.getData("customer_code = '${customer.code.replace("'", "''")}'", "site")
                        // The code's single quotes were doubled to keep the SQL literal intact, so
                        // A'B becomes 'A''B'. When no site rows match, the existing sites list is
                        // kept as it was instead of being cleared.
                        if (resultDataValue.isNotEmpty()) {
                            customer.sites.clear()

                            for (siteData in resultDataValue) {
                                customer.sites.add(Site().populateFromSQLite(handlerSQLite, siteData))
                            }
                        }
                    }
                }

                loading(false)
                // If there are an error in retrieving customer data, prompt user and exit to previous activity
                when (result) {
                    // Only the information and sites pages are told to repopulate; the statement
                    // page is not refreshed here.
                    HandlerApi.RESULT_SUCCESS -> {
                        (viewPagerAdapter.getFragment(0) as FragmentCustomerInfo).populateCustomerInfo()
                        (viewPagerAdapter.getFragment(1) as FragmentCustomerSites).populateCustomerInfo()
                    }
                    else -> onBackPressed()
                }
            }
        }
    }
}
