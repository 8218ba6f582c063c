/*
 * Shows the cash customer list with a search box that filters it through the adapter. Both at view
 * creation and on sync, the host activity's retrieveCashCustomerList runs first, and its callback
 * runs populateList, which reads the local "cash_customer" table, appends each customer to the
 * adapter and toggles the empty-state frame. A final callback then hides the loading dialog.
 */
package com.rentanor.modules.cash_customer.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rentanor.R
import com.rentanor.main.fragments.BaseFragment
import com.rentanor.modules.cash_customer.adapters.CustomerRecyclerViewAdapter
import com.rentanor.profiles.Customer
import com.rentanor.views.MaterialEditText

class FragmentCustomer : BaseFragment() {

    companion object {
        const val TAG = "Cash Customer"
    }

    private lateinit var searchText: MaterialEditText
    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: CustomerRecyclerViewAdapter
    private lateinit var customerList: ArrayList<Customer>
    private lateinit var noItemFrame: FrameLayout
    private lateinit var noItemText: TextView

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_search_listing, null)

        searchText = view.findViewById(R.id.search)
        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)
        noItemText = view.findViewById(R.id.no_item_text)

        // set search text listener
        searchText.doOnTextChange { text: CharSequence?, _, _, _ ->
            recyclerViewAdapter.filterItem(text.toString())
        }

        // The search listener above reads recyclerViewAdapter only when the text changes, so
        // assigning it here, after the listener is set, still comes before any keystroke can reach
        // it.
        customerList = ArrayList()
        recyclerViewAdapter = CustomerRecyclerViewAdapter(this, customerList)

        // set recycler view
        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.adapter = recyclerViewAdapter

        // display loading dialog
        activity.loading(true)

        // retrieve data
        activity.retrieveCashCustomerList {
            // The rows are read only after the activity reports that retrieval is done, so the
            // table holds the fresh data; the loading dialog stays up until then.
            populateList {
                // dismiss loading dialog
                activity.loading(false)
            }
        }

        return view
    }

    /**
     * Clearing first matters because populateList only appends, so without it every sync would
     * show each customer twice.
     */
    fun sync() {
        // clear list
        recyclerViewAdapter.clearList()

        // display loading dialog
        activity.loading(true)

        // retrieve data
        activity.retrieveCashCustomerList {
            populateList {
                // display sync toast message
                handlerAlert.setToast("Sync")
                // dismiss loading dialog
                activity.loading(false)
            }
        }
    }

    fun setNoItem(noItem: Boolean) {
        // transition
        val transition = Slide(Gravity.BOTTOM)
        transition.duration = 100
        transition.addTarget(noItemFrame)
        // The transition must begin before the visibility changes: it records the current state,
        // then animates the difference as a 100 ms slide from the bottom on the no-item frame
        // only.
        TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, transition)

        noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
    }

    /**
     * Runs before returning: each stored row becomes a Customer that is appended to the adapter.
     * The empty check uses the adapter count after the loop, so zero rows give itemCount 0 and
     * show the no-item frame, while three rows hide it.
     */
    private fun populateList(callback: () -> Unit) {
        // get cash customer list from database
        val result = handlerSQlite.getAllData("cash_customer")
        // loop through each result
        for (customerData in result) {
            // build customer from the stored data
            val customer = Customer().populateFromSQLite(handlerSQlite, customerData)

            // add result data to list
            recyclerViewAdapter.addItem(customer)
        }

        // check if list is empty
        setNoItem(recyclerViewAdapter.itemCount == 0)

        // Runs last, so callers dismiss the loading dialog only once the rows and the empty state
        // are in place.
        callback()
    }
}
