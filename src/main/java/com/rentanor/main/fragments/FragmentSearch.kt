/*
 * Lists vendors, customers or sites from local SQLite tables so one can be picked, and filters
 * that list as the user types. onCreateView chooses a list adapter from the requested record class
 * and the type of the hosting activity. It then asks the activity to retrieve the matching list,
 * and the completion callback runs populate() and hides the progress frame. populate() must see
 * the same host type as onCreateView, because it casts the shared adapter to the class chosen
 * there. It then lets setNoItem slide an empty-list notice in or out.
 */
package com.rentanor.main.fragments

import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.rentanor.R
import com.rentanor.main.adapters.BaseRecyclerViewAdapter
import com.rentanor.modules.customer.adapters.CustomerRecyclerViewAdapter
import com.rentanor.modules.customer.adapters.SiteRecyclerViewAdapter
import com.rentanor.modules.stock_adj.activities.ActivityDocumentAdj
import com.rentanor.modules.stock_adj.adapters.VendorRecyclerViewAdapterAdj
import com.rentanor.modules.stock_in.activities.ActivityDocument
import com.rentanor.modules.stock_in.adapters.VendorRecyclerViewAdapter
import com.rentanor.modules.stock_out.activities.ActivityDocumentOut
import com.rentanor.modules.stock_out.adapters.VendorRecyclerViewAdapterOut
import com.rentanor.modules.stock_trf.activities.ActivityDocumentTrf
import com.rentanor.modules.stock_trf.adapters.VendorRecyclerViewAdapterTrf
import com.rentanor.profiles.Customer
import com.rentanor.profiles.Site
import com.rentanor.profiles.Vendor
import com.rentanor.views.MaterialEditText

/**
 * className decides which record type is listed, and T is expected to be that same type.
 */
class FragmentSearch<T> constructor(
    private val className: Class<T>,
    var callback: (T) -> Unit) : BaseFragment() {
    companion object {
        /**
         * Also shown as the toolbar title.
         */
        const val TAG = "Search"
    }

    private lateinit var toolbar: MaterialToolbar
    private lateinit var progressFrame: FrameLayout
    private lateinit var searchText: MaterialEditText
    private lateinit var recyclerView: RecyclerView
    private lateinit var noItemFrame: FrameLayout
    /**
     * Stays null when className is not Vendor, Customer or Site; the safe calls then skip
     * filtering, clearing and counting.
     */
    private var recyclerViewAdapter: BaseRecyclerViewAdapter<*>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate layout for this fragment
        val view = inflater.inflate(R.layout.fragment_search_listing_w_toolbar, null)
        toolbar = view.findViewById(R.id.toolbar)
        searchText = view.findViewById(R.id.search)
        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)
        progressFrame = view.findViewById(R.id.progress_frame)

        // The toolbar becomes the activity's action bar, and setHasOptionsMenu lets this fragment
        // add menu items to it.
        activity.setSupportActionBar(toolbar)
        setHasOptionsMenu(true)
        toolbar.title = TAG
        toolbar.navigationIcon = ContextCompat.getDrawable(ctx, R.drawable.icon_down)
        toolbar.setNavigationOnClickListener { activity.onBackPressed() }

        // Each change sends the whole current text to the adapter's filter; with a null adapter,
        // typing has no effect.
        searchText.doOnTextChange { text, _, _, _ ->
            recyclerViewAdapter?.filterItem(text.toString())
        }

        recyclerViewAdapter = when (className) {
            // Each of the four document hosts gets its own vendor adapter; any other host gets a
            // customer adapter, and the retrieval block below skips it, so its list stays empty.
            Vendor::class.java -> when (activity) {
                is ActivityDocument -> VendorRecyclerViewAdapter(this, ArrayList())
                is ActivityDocumentOut -> VendorRecyclerViewAdapterOut(this, ArrayList())
                is ActivityDocumentTrf -> VendorRecyclerViewAdapterTrf(this, ArrayList())
                is ActivityDocumentAdj -> VendorRecyclerViewAdapterAdj(this, ArrayList())
                else -> CustomerRecyclerViewAdapter(this, ArrayList())
            }
            // The cash bill host shares the simple names ActivityDocument and
            // CustomerRecyclerViewAdapter with imported classes, so both are written fully
            // qualified.
            Customer::class.java -> when (activity) {
                is com.rentanor.modules.cash_bill.activities.ActivityDocument -> com.rentanor.modules.cash_customer.adapters.CustomerRecyclerViewAdapter(this, ArrayList())
                else -> CustomerRecyclerViewAdapter(this, ArrayList())
            }
            Site::class.java -> SiteRecyclerViewAdapter(this, ArrayList())
            else -> null
        }


        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.adapter = recyclerViewAdapter

        // Every branch shows the progress frame first, then in the retrieval callback fills the
        // list and hides the frame again.
        if (className == Vendor::class.java) {
            if (activity is ActivityDocument || activity is ActivityDocumentOut || activity is ActivityDocumentTrf || activity is ActivityDocumentAdj) {
                loading(true)
                activity.retrieveVendorList {
                    populate()
                    loading(false)
                }
            }
        } else if (className == Customer::class.java) {
            if (activity is com.rentanor.modules.cash_bill.activities.ActivityDocument) {
                loading(true)
                activity.retrieveCashCustomerList {
                    populate()
                    loading(false)
                }
            } else {
                loading(true)
                activity.retrieveCustomerList {
                    populate()
                    loading(false)
                }
            }
        } else if (className == Site::class.java) {
            // Sites come from the selected customer's sites in populate, so this branch also waits
            // on the customer list retrieval.
            loading(true)
            activity.retrieveCustomerList {
                populate()
                loading(false)
            }
        }
        return view
    }

    fun setNoItem(noItem:Boolean) {
        // A 100 ms slide from the bottom aimed only at noItemFrame; starting the delayed
        // transition on its parent animates the visibility change set just after.
        val transition = Slide(Gravity.BOTTOM)
        transition.duration = 100
        transition.addTarget(noItemFrame)
        TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, transition)
        noItemFrame.visibility =
            if (noItem) View.VISIBLE
            else View.GONE
    }

    fun loading(isLoading:Boolean) {
        progressFrame.visibility =
            if (isLoading) View.VISIBLE
            else View.GONE
    }

    fun populate() {
        // Clearing first keeps repeated callbacks from adding the same rows twice.
        recyclerViewAdapter?.clearList()
        if (className == Vendor::class.java) {
            val vendorTable = "vendor"
            val vendorList = activity.handlerSQLite
                .getAllData(vendorTable)
                .map { dataValue -> Vendor().populateFromSQLite(activity.handlerSQLite, dataValue) }

            vendorList.forEach {
                // Each cast relies on the adapter created in onCreateView for the same host; this
                // when has no else, so a host outside these four adds no rows.
                when (activity) {
                    is ActivityDocument ->
                        (recyclerViewAdapter as VendorRecyclerViewAdapter).addItem(it)

                    is ActivityDocumentOut ->
                        (recyclerViewAdapter as VendorRecyclerViewAdapterOut).addItem(it)

                    is ActivityDocumentTrf ->
                        (recyclerViewAdapter as VendorRecyclerViewAdapterTrf).addItem(it)

                    is ActivityDocumentAdj ->
                        (recyclerViewAdapter as VendorRecyclerViewAdapterAdj).addItem(it)
                }
            }


        } else if (className == Customer::class.java) {
            // The table follows the host: the cash bill activity reads "cash_customer" and every
            // other host reads "customer", matching the adapter picked earlier.
            val customerTable = when (activity) {
                is com.rentanor.modules.cash_bill.activities.ActivityDocument -> "cash_customer"
                else -> "customer"
            }
            val customerList = activity.handlerSQLite
                .getAllData(customerTable)
                .map { dataValue -> Customer().populateFromSQLite(activity.handlerSQLite, dataValue) }

            customerList
                .forEach {
                    when (activity) {
                        is com.rentanor.modules.cash_bill.activities.ActivityDocument ->
                            (recyclerViewAdapter as com.rentanor.modules.cash_customer.adapters.CustomerRecyclerViewAdapter).addItem(it)
                        else ->
                            (recyclerViewAdapter as CustomerRecyclerViewAdapter).addItem(it)
                    }
                }

        } else if (className == Site::class.java) {
            // Only these three document hosts supply a selected customer; the lines below need it
            // and the adapter to be non-null.
            val selectedCustomer = when(activity) {
                is com.rentanor.modules.invoice.activities.ActivityDocument -> (activity as com.rentanor.modules.invoice.activities.ActivityDocument).selectedCustomer
                is com.rentanor.modules.return_order.activities.ActivityDocument -> (activity as com.rentanor.modules.return_order.activities.ActivityDocument).selectedCustomer
                is com.rentanor.modules.sales_order.activities.ActivityDocument -> (activity as com.rentanor.modules.sales_order.activities.ActivityDocument).selectedCustomer
                else -> null
            }
            recyclerViewAdapter!!.clearList()
            // Rows come from the customer's site list in memory, not from a table, and the adapter
            // was cleared just above.
            selectedCustomer!!.sites.forEach { site ->
                (recyclerViewAdapter as SiteRecyclerViewAdapter).addItem(site)
            }
        }

        // With 3 rows itemCount == 0 is false and the frame is hidden; with 0 rows it shows; with
        // a null adapter the comparison is null == 0, false, so the frame is hidden.
        setNoItem(recyclerViewAdapter?.itemCount == 0)
    }
}
