/*
 * Lists the stock items of the hosting ActivityDocument's document, with an empty-state frame and
 * a new-item button. onCreateView binds the views, builds the adapter over document.stockItems and
 * asks the activity to recalculate totals. The add, edit and delete methods then pass each change
 * through the adapter, refresh the empty frame and recalculate. The lateinit fields are set only
 * in onCreateView, so every other method needs it to have run first.
 */
package com.rentanor.modules.sales_order.fragments

import android.os.Bundle
import android.transition.Slide
import android.transition.Transition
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
import com.rentanor.modules.sales_order.activities.ActivityDocument
import com.rentanor.modules.sales_order.adapters.SelectedStockItemRecyclerViewAdapter
import com.rentanor.profiles.Document
import com.rentanor.profiles.StockItem

class FragmentStockItems : BaseFragment() {
    companion object {
        // Constants
        const val TAG = "Stock Item(s)"
    }

    // Variables
    private lateinit var document: Document

    // Private Variables
    private lateinit var parentActivity: ActivityDocument
    /**
     * Backs recyclerView; add, edit and delete go through this adapter rather than changing
     * document directly.
     */
    private lateinit var recyclerViewAdapter: SelectedStockItemRecyclerViewAdapter
    private lateinit var newItemButton: ExtendedFloatingActionButton
    private lateinit var recyclerView: RecyclerView
    private lateinit var noItemFrame: FrameLayout

    // Methods
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_stock_items, null)
        newItemButton = view.findViewById(R.id.fab)
        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)

        // The cast throws unless ActivityDocument hosts the fragment; that activity supplies the
        // document and the totals and new-document calls.
        parentActivity = activity as ActivityDocument
        // Instantiate StockItem list
        document = parentActivity.document
        val stockItems = document.stockItems
        recyclerViewAdapter = SelectedStockItemRecyclerViewAdapter(this, stockItems)
        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.adapter = recyclerViewAdapter
        setNoItem(recyclerViewAdapter.itemCount == 0)

        newItemButton.setOnClickListener {
            parentActivity.newDocument()
        }

        // A document with an empty number counts as new, so the button is shown at start only
        // then; setEdit can change this later.
        val isNewDocument = document.number.isEmpty()
        newItemButton.visibility = if (isNewDocument) View.VISIBLE else View.GONE

        parentActivity.calculateTotals()
        return view
    }

    fun setEdit(isEdit: Boolean) {
        newItemButton.visibility = if (isEdit) View.VISIBLE else View.GONE
        recyclerViewAdapter.setEdit()
    }

    fun setNoItem(noItem: Boolean) {
        // Target and duration for visibility transition
        val transition: Transition = Slide(Gravity.BOTTOM).apply {
            duration = 100L
            addTarget(noItemFrame)
        }

        // Start transition and toggle visibility
        TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, transition)
        noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
    }

    fun calculateTotalItem(): String {
        var totalItem = 0.0
        for (stockItem in document.stockItems) {
            totalItem += stockItem.quantity.toDouble()
        }

        // Quantities 1 and 2 give "3.0", because the Double's own string form is returned.
        return totalItem.toString()
    }

    fun calculateTotalAmount(): String {
        var totalAmount = 0.0
        for (stockItem in document.stockItems) {
            totalAmount += stockItem.totalAmount.toDouble()
        }

        // Amounts 10.5 and 4.25 give "14.75"; the decimal separator follows the default locale.
        return String.format("%.2f", totalAmount)
    }

    fun addStockItem(stockItem: StockItem) {
        // The lookup runs before addItem, so a match means an earlier entry with the same code;
        // the item is still added and only a warning is shown.
        val duplicateItem = document.stockItems.find { it.code == stockItem.code }
        recyclerViewAdapter.addItem(stockItem)
        setNoItem(false)
        parentActivity.calculateTotals()

        if (duplicateItem != null) {
            DialogGeneric(
                title = "Warning",
                contentString = "Multiple entries of [${stockItem.code}] detected",
                positiveButtonText = "OK"
            ).show(fm, "Dialog Generic")
        }
    }

    fun editStockItem(stockItem: StockItem, position: Int) {
        recyclerViewAdapter.editItem(stockItem, position)
        parentActivity.calculateTotals()
    }

    fun deleteStockItem(position: Int) {
        recyclerViewAdapter.deleteItem(position)
        // Shows the empty frame again once the last item is removed.
        setNoItem(recyclerViewAdapter.itemCount == 0)
        parentActivity.calculateTotals()
    }

}
