/*
 * Shows one cash customer passed in through the launching intent, then refreshes that customer
 * from the server. onCreate builds a one-page view pager with the tabs and button hidden, then
 * calls retrieveCustomerDetails. That method posts the user name, session token and customer id on
 * an IO coroutine. When the call finishes, the UI thread acts on the result code: on success it
 * copies the response into the shared customer object and the local database, then asks the info
 * fragment to redraw; on any other result it leaves the screen.
 */
package com.rentanor.modules.cash_customer.activities

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.rentanor.R
import com.rentanor.handlers.HandlerApi
import com.rentanor.main.activities.BaseActivity
import com.rentanor.main.adapters.ViewPagerAdapter
import com.rentanor.modules.cash_customer.fragments.FragmentCustomerInfo
import com.rentanor.profiles.Customer
import com.rentanor.profiles.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class ActivityCustomer : BaseActivity() {
    lateinit var customer: Customer

    private lateinit var toolbar: MaterialToolbar
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var fab: ExtendedFloatingActionButton

    private lateinit var viewPagerAdapter: ViewPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_customer)

        toolbar = findViewById(R.id.toolbar)
        tabLayout = findViewById(R.id.tab_layout)
        viewPager = findViewById(R.id.viewpager)
        fab = findViewById(R.id.fab)

        // The cast throws if the extra is absent or of another type, so whoever starts this screen
        // must supply a Customer under this key.
        customer = intent.getSerializableExtra("customer") as Customer
        toolbar.title = customer.name

        setSupportActionBar(toolbar)

        viewPagerAdapter = ViewPagerAdapter(fm, this.lifecycle)
        viewPagerAdapter.addFragment(FragmentCustomerInfo(), "Information")

        // Position 0 matches the single fragment just added, which later gets fetched by index 0.
        viewPagerAdapter.notifyItemInserted(0)

        viewPager.adapter = viewPagerAdapter
        viewPager.offscreenPageLimit = 10

        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = viewPagerAdapter.getPageTitle(position)
            viewPager.setCurrentItem(tab.position, true)
        }.attach()

        toolbar.setNavigationOnClickListener { onBackPressed() }

        // The tab mediator stays attached even though the tabs are hidden, so page titles are
        // still assigned.
        tabLayout.visibility = View.GONE
        fab.visibility = View.GONE

        fab.text = "Button"

        retrieveCustomerDetails()
    }

    private fun retrieveCustomerDetails() {
        loading(true)

        val user = handlerFiles.readFile("user", User::class.java)

        val postData = JSONObject()
        postData.put("user_name", user.username)
        postData.put("session_token", getFromPreference(this.getString(R.string.session_token)))
        postData.put("id", customer.id)

        // These start as an error with empty content. If the coroutine fails before assigning
        // them, the completion handler takes the error branch and toasts an empty message.
        var result = HandlerApi.RESULT_ERROR
        var content = ""

        lifecycleScope.launch(Dispatchers.IO) {
            val res = handlerApi.httpPost("master/cash_customer/view.php", postData)
            result = res.first
            content = res.second
        }.invokeOnCompletion {
            runOnUiThread {
                when (result) {
                    HandlerApi.RESULT_ERROR, HandlerApi.RESULT_NO_NETWORK -> {
                        // General Problem
                        handlerAlert.setToast(content)
                    }

                    // An expired session carries its text under session.message. The user is told
                    // why before being logged out.
                    HandlerApi.RESULT_EXPIRED -> {
                        // Invalid Session Token
                        val message = JSONObject(content)
                            .getJSONObject("session")
                            .getString("message")

                        handlerAlert.setToast(message)

                        logout(true)
                    }

                    HandlerApi.RESULT_SUCCESS -> {
                        // Success
                        val customerJSON = JSONObject(content)
                            .getJSONObject("response")

                        customer.id = customerJSON.getString("id")
                        customer.code = customerJSON.getString("customer_code")
                        customer.name = customerJSON.getString("customer_name")
                        customer.address = customerJSON.getString("address")
                        customer.contactPerson = customerJSON.getString("contact_person")
                        customer.contact = customerJSON.getString("telephone")
                        customer.mobilePhone = customerJSON.getString("mobile_phone")
                        customer.email = customerJSON.getString("email")
                        customer.remark = customerJSON.getString("remark")

                        // Saves the refreshed customer into the cash_customer table so local data
                        // matches the server.
                        customer.updateSQLite(handlerSQLite, hashMapOf("table_name" to "cash_customer"))
                    }
                }

                loading(false)

                // Only success repopulates the page. Every other code, including any value the
                // when above does not match, closes the screen through the back action.
                if (result == HandlerApi.RESULT_SUCCESS) {
                    val fragment = viewPagerAdapter.getFragment(0) as FragmentCustomerInfo
                    fragment.populateCustomerInfo()
                } else {
                    onBackPressed()
                }
            }
        }
    }
}
