/*
 * Shows a searchable list of customers read from the local SQLite table "customer". onCreateView
 * wires the search box to the adapter's filter and starts the activity's customer retrieval with a
 * loading indicator. When retrieval finishes, populateList turns each stored row into a Customer,
 * adds it to the adapter and shows or hides the empty-state panel. sync repeats the same load
 * after emptying the adapter.
 */
package com.rentanor.modules.customer.fragments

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
import com.rentanor.modules.customer.adapters.CustomerRecyclerViewAdapter
import com.rentanor.profiles.Customer
import com.rentanor.views.MaterialEditText

class FragmentCustomer : BaseFragment() {

    companion object {
        const val TAG = "Customer"
    }

    private lateinit var customerList : ArrayList<Customer>
    private lateinit var recyclerViewAdapter : CustomerRecyclerViewAdapter
    private lateinit var searchText : MaterialEditText
    private lateinit var recyclerView: RecyclerView
    private lateinit var noItemFrame: FrameLayout
    private lateinit var noItemText: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_search_listing, null)

        searchText = view.findViewById(R.id.search)
        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)
        noItemText = view.findViewById(R.id.no_item_text)

        // Each text change passes the full current text to the adapter, which is only assigned
        // below, so no change event may arrive before that assignment.
        searchText.doOnTextChange { text, _, _, _ ->
            recyclerViewAdapter.filterItem(text.toString())
        }

        customerList = ArrayList()
        // The adapter receives the same list object that the fragment keeps as customerList.
        recyclerViewAdapter = CustomerRecyclerViewAdapter(this, customerList)

        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.adapter = recyclerViewAdapter

        // Loading stays on until retrieval finishes and populateList has filled the adapter,
        // because populateList runs from the retrieval callback.
        activity.loading(true)
        activity.retrieveCustomerList {
            populateList {
                activity.loading(false)
            }
        }
        return view
    }

    fun sync() {
        // The adapter is emptied first because populateList only appends, so without this a sync
        // would repeat the customers already shown.
        recyclerViewAdapter.clearList()
        activity.loading(true)
        activity.retrieveCustomerList {
            populateList {
                handlerAlert.setToast("Sync")
                activity.loading(false)
            }
        }
    }

    fun setNoItem(noItem: Boolean) {
        // The slide runs for 100 ms from the bottom and targets only the panel, so its siblings
        // change without animation.
        val slide = Slide(Gravity.BOTTOM)
        slide.duration = 100L
        slide.addTarget(noItemFrame)

        // The transition must begin before the visibility change so it captures the parent's old
        // and new states.
        TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, slide)
        noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
    }

    private fun populateList(callback: () -> Unit) {
        // Each map holds one stored row, from column name to value, and an empty table adds no
        // items.
        val result: ArrayList<HashMap<String, String>> = handlerSQlite.getAllData("customer")
        for (dataValue: HashMap<String, String> in result) {
            val customer: Customer = Customer().populateFromSQLite(handlerSQlite, dataValue)
            recyclerViewAdapter.addItem(customer)
        }

        // This is checked after all rows are added: zero rows gives an itemCount of 0 and shows
        // the panel, while one or more rows hides it.
        setNoItem(recyclerViewAdapter.itemCount == 0)
        // The callback runs only after the list and empty state are updated, and both callers turn
        // the loading indicator off there.
        callback()
    }

}
