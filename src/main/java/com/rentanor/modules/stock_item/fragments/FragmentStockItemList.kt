/*
 * Shows a searchable list of stock items with a toolbar, an empty-state panel and a progress
 * overlay. onCreateView shows progress and asks the activity to retrieve the stock list. Its
 * callback runs populate, which reloads the adapter from the local SQLite "stock_item" table and
 * then hides progress. Both searching and populating re-check the item count to slide the empty
 * panel in or out.
 */
package com.rentanor.modules.stock_item.fragments

import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.rentanor.R
import com.rentanor.main.fragments.BaseFragment
import com.rentanor.modules.sales_order.fragments.SharedViewModel
import com.rentanor.modules.stock_item.adapters.StockItemRecyclerViewAdapter
import com.rentanor.profiles.StockItem
import com.rentanor.views.MaterialEditText

class FragmentStockItemList : BaseFragment()
{
    private lateinit var toolbar: MaterialToolbar
    private lateinit var searchText: MaterialEditText
    private lateinit var recyclerView: RecyclerView

    private lateinit var noItemFrame : FrameLayout
    private lateinit var noItemText : TextView
    private lateinit var sharedViewModel: SharedViewModel
    private lateinit var recyclerViewAdapter: StockItemRecyclerViewAdapter
    private lateinit var progressFrame: FrameLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        val view = inflater.inflate(R.layout.fragment_search_listing_w_toolbar, null)

        toolbar = view.findViewById(R.id.toolbar)
        searchText = view.findViewById(R.id.search)
        recyclerView = view.findViewById(R.id.recycler_view)

        noItemFrame = view.findViewById(R.id.no_item_frame)
        noItemText = view.findViewById(R.id.no_item_text)
        progressFrame = view.findViewById(R.id.progress_frame)

        activity.setSupportActionBar(toolbar)
        setHasOptionsMenu(true)

        toolbar.title = TAG
        toolbar.navigationIcon = ContextCompat.getDrawable(ctx, R.drawable.icon_down)
        toolbar.setNavigationOnClickListener { _ -> activity.onBackPressed() }

        // The adapter is assigned further down; this works because the listener only fires on
        // later text changes. The count check is posted so it runs on a later main-thread pass,
        // after filterItem returns.
        searchText.doOnTextChange { text, _, _, _ ->
            recyclerViewAdapter.filterItem(text.toString())
            recyclerView.post { setNoItem(recyclerViewAdapter.itemCount == 0) }
        }

        noItemText.text = "No Stock Item"

        // The adapter starts with an empty list that populate fills.
        recyclerViewAdapter = StockItemRecyclerViewAdapter(this, ArrayList())
        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.adapter = recyclerViewAdapter

        loading(true)
        activity.retrieveStockList {
            populate {
                loading(false)
            }
        }

        return view
    }

    fun setNoItem(noItem: Boolean)
    {
        val transition = Slide(Gravity.BOTTOM).also {
            it.duration = 100
            it.addTarget(noItemFrame)
        }

        // Because the transition targets only noItemFrame, just the visibility change below
        // animates, as a 100 ms slide from the bottom.
        TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, transition)
        noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
    }

    fun populate(callback: () -> Unit)
    {
        // Clearing first makes a repeated call replace the list rather than append to it.
        recyclerViewAdapter.clearList()
        // Each stock item is shown with its base unit of measure selected
        handlerSQlite.getAllData("stock_item").map { StockItem().populateFromSQLite(handlerSQlite, it) }
            .forEach {
                // If no unit's code equals baseUOM, first throws NoSuchElementException, so
                // populate stops and the callback is never reached.
                it.uom = it.uomList.first { uom -> uom.code == it.baseUOM }
                recyclerViewAdapter.addItem(it)
            }
        recyclerView.post { setNoItem(recyclerViewAdapter.itemCount == 0) }

        // The callback runs synchronously after all items are added; here it hides the progress
        // frame.
        callback()
    }

    /**
     * GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
     */
    fun loading(isLoading: Boolean){ progressFrame.visibility = if (isLoading) View.VISIBLE else View.GONE }

    companion object { const val TAG = "Stock Item List" }
}
