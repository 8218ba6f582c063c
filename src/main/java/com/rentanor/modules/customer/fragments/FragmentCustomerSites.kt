/*
 * Lists the host activity's customer sites in a RecyclerView, with a search box that filters them
 * and a frame shown when nothing is listed. onCreateView binds the views, takes the customer,
 * wires the search listener and attaches an empty adapter. populateCustomerInfo later refills the
 * adapter from customer.sites and toggles the empty frame through setNoItem, so both public
 * methods depend on onCreateView having run first.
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
import com.rentanor.modules.customer.activities.ActivityCustomer
import com.rentanor.modules.customer.adapters.SiteRecyclerViewAdapter
import com.rentanor.profiles.Customer
import com.rentanor.views.MaterialEditText

class FragmentCustomerSites : BaseFragment() {

    /**
     * Obtained by casting the host activity to ActivityCustomer, so the fragment only works when
     * attached to that activity.
     */
    private lateinit var customer: Customer
    /**
     * Created in onCreateView after the search listener is registered. The listener reads this
     * property only when text changes, so it finds the adapter already assigned.
     */
    private lateinit var recyclerViewAdapter: SiteRecyclerViewAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var searchText: MaterialEditText
    private lateinit var noItemFrame: FrameLayout
    private lateinit var noItemText: TextView

    //-- Override Method --//
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        //View
        val view = inflater.inflate(R.layout.fragment_search_listing, null)
        searchText = view.findViewById(R.id.search)
        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)
        noItemText = view.findViewById(R.id.no_item_text)
        //Data
        customer = (activity as ActivityCustomer).customer
        //Setup Listener
        searchText.doOnTextChange { s, _, _, _ ->
            recyclerViewAdapter.filterItem(s.toString())
        }
        //Init Recycler View
        recyclerViewAdapter = SiteRecyclerViewAdapter(this, arrayListOf())
        // The default LinearLayoutManager orientation stacks the sites vertically, one per row.
        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.adapter = recyclerViewAdapter
        return view
    }

    //-- Public Methods --//
    fun setNoItem(noItem: Boolean) {
        //No Item Text/Frame
        val slide = Slide(Gravity.BOTTOM)
        // The slide from the bottom lasts 100 ms and targets only noItemFrame, so sibling views
        // are not animated.
        slide.duration = 100
        slide.addTarget(noItemFrame)
        // This must run before the visibility change below so that change is captured and
        // animated. The parent is the scene root because the frame itself appears and disappears.
        TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, slide)
        // GONE rather than INVISIBLE, so the frame takes no space while items are shown.
        noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
    }

    fun populateCustomerInfo() {
        //Populate Data
        recyclerViewAdapter.clearList()
        // Sites are added one at a time in their stored order. If the adapter then reports zero
        // items, for example for a customer with no sites, setNoItem(true) shows the empty frame.
        for (site in customer.sites) {
            recyclerViewAdapter.addItem(site)
        }
        //No Item Search Result
        setNoItem(recyclerViewAdapter.itemCount == 0)
    }

    companion object {
        const val TAG = "Sites"
    }
}
