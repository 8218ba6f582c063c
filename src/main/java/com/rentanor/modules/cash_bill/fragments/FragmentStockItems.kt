/*
 * Shows the stock items of the host activity's document in a list, and slides in a placeholder
 * frame when that list is empty. onCreateView binds the views, takes the document from the hosting
 * ActivityDocument and hands its stockItems to the adapter, so setEdit, setNoItem and the add,
 * edit and delete methods need it to have run first. Each add, edit or delete goes through the
 * adapter and then asks the activity to recalculate totals. The calculateTotal methods sum fields
 * of the same stockItems list and return the results as strings.
 */
package com.rentanor.modules.cash_bill.fragments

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
import com.rentanor.modules.cash_bill.activities.ActivityDocument
import com.rentanor.modules.cash_bill.adapters.SelectedStockItemRecyclerViewAdapter
import com.rentanor.profiles.Document
import com.rentanor.profiles.StockItem

/**
 * A simple [Fragment] subclass.
 */
class FragmentStockItems : BaseFragment() {
    companion object {
        const val TAG = "Stock Item(s)"
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: SelectedStockItemRecyclerViewAdapter
    private lateinit var newItemButton: ExtendedFloatingActionButton
    private lateinit var noItemFrame: FrameLayout

    private lateinit var parentActivity: ActivityDocument
    private lateinit var document: Document

    override fun onCreateView(inflater:LayoutInflater, container:ViewGroup?, savedInstanceState:Bundle?):View {
        val view = inflater.inflate(R.layout.fragment_stock_items, null)
        newItemButton = view.findViewById(R.id.fab)
        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)

        //get activity and document
        parentActivity = activity as ActivityDocument
        // The host must be an ActivityDocument, since the cast above throws otherwise; the
        // document read here is the one every later total and edit works on.
        document = parentActivity.document

        val list = document.stockItems

        recyclerViewAdapter = SelectedStockItemRecyclerViewAdapter(this, list)
        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.adapter = recyclerViewAdapter
        // The placeholder state comes from the adapter's count, so a document with no items opens
        // with the frame shown.
        setNoItem(recyclerViewAdapter.itemCount == 0)

        newItemButton.setOnClickListener { parentActivity.newDocument() }

        //hide and show appropriate buttons
        newItemButton.visibility = if (document.number.isEmpty()) View.VISIBLE else View.GONE

        //calculate the total items, quantites, and amount from document

        parentActivity.calculateTotals()
        return view
    }

    /**
     * Shows the new-item button only in edit mode, replacing the empty-number rule applied in
     * onCreateView, and passes the change on to the adapter.
     */
    fun setEdit(isEdit: Boolean) {
        newItemButton.visibility = if (isEdit) View.VISIBLE else View.GONE
        recyclerViewAdapter.setEdit()
    }

    fun setNoItem(noItem:Boolean) {
        val transition = Slide(Gravity.BOTTOM)
        transition.duration = 100
        transition.addTarget(noItemFrame)
        val sceneRoot = noItemFrame.parent as ViewGroup

        // beginDelayedTransition must run before the visibility change, so that the 100 ms slide
        // from the bottom animates it.
        TransitionManager.beginDelayedTransition(sceneRoot, transition)
        noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
    }

    fun calculateTotalItem():String {
        var totalItem = 0.0
        document.stockItems.forEach { totalItem += it.quantity.toDouble() }
        return totalItem.toString()
    }

    fun calculateTotalAmount():String {
        var totalAmount = 0.0
        document.stockItems.forEach { totalAmount += it.totalAmount.toDouble()}
        // Rounds to two decimals: amounts 12.5 and 3 return "15.50".
        return String.format("%.2f", totalAmount)
    }

    fun calculateTotalDiscount():String {
        var totalDiscount = 0.0
        // An empty discount counts as "0.00"; the other totals get no such default.
        document.stockItems.forEach {totalDiscount += it.totalDiscountAmount.ifEmpty { "0.00" }.toDouble()}
        return String.format("%.2f", totalDiscount)
    }

    fun addStockItem(stockItem:StockItem) {
        // The lookup runs before adding, so it finds only an earlier entry with the same code; the
        // item is added anyway and the dialog only warns.
        val duplicateItem = document.stockItems.find { it.code == stockItem.code }
        recyclerViewAdapter.addItem(stockItem)
        setNoItem(false)
        parentActivity.calculateTotals()

        //if detected, display warning message
        duplicateItem?.let {
            DialogGeneric("Warning", "Multiple entries of [${stockItem.code}] detected", "OK")
                .show(fm, "Dialog Generic")
        }
    }

    fun editStockItem(stockItem:StockItem, position:Int) {
        recyclerViewAdapter.editItem(stockItem, position)
        parentActivity.calculateTotals()
    }

    fun deleteStockItem(position:Int) {
        recyclerViewAdapter.deleteItem(position)
        // Rechecks the count after removal, so deleting the last item brings the placeholder back.
        setNoItem(recyclerViewAdapter.itemCount == 0)
        parentActivity.calculateTotals()
    }
}
