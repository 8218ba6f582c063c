/*
 * Shows the stock items of the hosting ActivityDocument's document in a list, and keeps an
 * empty-state frame, an add button and the activity's totals in step with that list. onCreateView
 * must run first, because it binds the views, adapter and document that every other method uses.
 * The add, edit and delete methods change the list through the adapter, then ask the activity to
 * recompute totals.
 */
package com.rentanor.modules.invoice.fragments

import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.rentanor.R
import com.rentanor.main.dialogs.DialogGeneric
import com.rentanor.main.fragments.BaseFragment
import com.rentanor.modules.invoice.activities.ActivityDocument
import com.rentanor.modules.invoice.adapters.SelectedStockItemRecyclerViewAdapter
import com.rentanor.profiles.Document
import com.rentanor.profiles.StockItem

class FragmentStockItems: BaseFragment() {
    private lateinit var newItemButton: ExtendedFloatingActionButton
    private lateinit var noItemFrame: FrameLayout
    private lateinit var recyclerViewAdapter: SelectedStockItemRecyclerViewAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var parentActivity: ActivityDocument
    private lateinit var document: Document

    companion object {
        const val TAG: String = "Stock Item(s)"
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_stock_items, null)
        newItemButton = view.findViewById(R.id.fab)
        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)
        // The fragment must be hosted by ActivityDocument; any other host makes this cast throw.
        parentActivity = this.activity as ActivityDocument
        document = parentActivity.document

        recyclerViewAdapter = SelectedStockItemRecyclerViewAdapter(this, document.stockItems)
        recyclerView.layoutManager = LinearLayoutManager(this.ctx)
        recyclerView.adapter = recyclerViewAdapter

        setNoItem(recyclerViewAdapter.itemCount == 0)

        newItemButton.setOnClickListener {
            parentActivity.newDocument()
        }


        // The add button shows only for a document whose number is empty; once it has a number,
        // the button stays hidden until setEdit(true).
        newItemButton.visibility = if(document.number.isEmpty())
            View.VISIBLE
        else
            View.GONE

        parentActivity.calculateTotals()

        return view
    }


    fun setEdit(isEdit: Boolean) {
        newItemButton.visibility = if(isEdit)
            View.VISIBLE
        else
            View.GONE

        recyclerViewAdapter.setEdit()
    }




    fun setNoItem(noItem: Boolean) {
        val slide = Slide(Gravity.BOTTOM)
        slide.duration = 100
        slide.addTarget(noItemFrame)

        // The delayed transition must start before the visibility change below so that the change
        // slides from the bottom over 100 ms.
        TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, slide)

        noItemFrame.visibility =
            if(noItem)
                View.VISIBLE
            else
                View.GONE
    }




    /**
     * Sums each item's quantity as a Double and returns it unformatted, e.g. quantities 2 and 1.5
     * give "3.5", and no items give "0.0".
     */
    fun calculateTotalItem(): String {
        var totalItem = 0.0
        for(item in document.stockItems) {
            totalItem += item.quantity.toDouble()
        }

        return totalItem.toString()
    }



    fun calculateTotalAmount(): String {
        var totalAmount = 0.0
        for(item in document.stockItems) {
            totalAmount += item.totalAmount.toDouble()
        }

        // Formats to two decimals in the default locale, e.g. amounts 10 and 2.5 give "12.50".
        return "%.2f".format(totalAmount)
    }



    fun addStockItem(stockItem: StockItem) {
        // The lookup runs before the add, so it only finds an earlier entry with the same code.
        // The new item is still added, and the warning appears after totals are updated.
        val duplicateItem = document.stockItems.find { item ->
            item.code == stockItem.code
        }
        recyclerViewAdapter.addItem(stockItem)
        setNoItem(false)
        parentActivity.calculateTotals()
        if(duplicateItem != null)
            DialogGeneric("Warning", "Multiple entries of [${stockItem.code}] detected", "OK").show(fm, "Dialog Generic")
    }





    fun editStockItem(stockItem: StockItem, position: Int) {
        recyclerViewAdapter.editItem(stockItem, position)
        parentActivity.calculateTotals()
    }





    fun deleteStockItem(position: Int) {
        recyclerViewAdapter.deleteItem(position)
        // The empty state is rechecked because removing the last item empties the list.
        setNoItem(recyclerViewAdapter.itemCount == 0)
        parentActivity.calculateTotals()
    }

}
