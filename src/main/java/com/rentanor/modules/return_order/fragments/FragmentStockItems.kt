/*
 * Shows the stock items of the document held by the parent ActivityDocument as a list, with an
 * empty-state frame and a button that asks the activity for a new document. The activity and
 * document are only read in onCreateView, so every other method needs onCreateView to have run
 * first. Adding, editing and deleting go through the adapter, which was given the document's
 * stockItems list. After each change the fragment updates the empty frame and asks the activity to
 * recalculate totals.
 */
package com.rentanor.modules.return_order.fragments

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
import com.rentanor.modules.return_order.activities.ActivityDocument
import com.rentanor.modules.return_order.adapters.SelectedStockItemRecyclerViewAdapter
import com.rentanor.profiles.Document
import com.rentanor.profiles.StockItem

class FragmentStockItems: BaseFragment() {

    companion object {
        const val TAG = "Stock Item(s)"
    }

    private lateinit var parentActivity: ActivityDocument
    private lateinit var document: Document
    private lateinit var noItemFrame: FrameLayout
    private lateinit var newItemButton: ExtendedFloatingActionButton
    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: SelectedStockItemRecyclerViewAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_stock_items, null)

        newItemButton = view.findViewById(R.id.fab)
        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)

        // Throws ClassCastException if the fragment is hosted by any other activity.
        parentActivity = activity as ActivityDocument
        document = parentActivity.document

        recyclerViewAdapter = SelectedStockItemRecyclerViewAdapter(this, document.stockItems)
        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.adapter = recyclerViewAdapter

        // Item count is read after the adapter is built, so the empty frame matches the list at
        // creation.
        setNoItem(recyclerViewAdapter.itemCount == 0)

        newItemButton.setOnClickListener {
            parentActivity.newDocument()
        }

        // A document with a non-empty number hides the new-document button; setEdit can show it
        // again.
        newItemButton.visibility = if (document.number.isNotEmpty()) View.GONE else View.VISIBLE

        parentActivity.calculateTotals()

        return view
    }

    fun setEdit(isEdit: Boolean) {
        newItemButton.visibility = if (isEdit) View.VISIBLE else View.GONE
        recyclerViewAdapter.setEdit()
    }

    fun setNoItem(noItem: Boolean) {
        val transition = Slide(Gravity.BOTTOM).also { it.duration = 100 }
        transition.addTarget(noItemFrame)
        // Starting the delayed transition on the frame's parent makes the visibility change below
        // slide from the bottom over 100 ms.
        TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, transition)
        noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
    }

    /**
     * Quantities are summed as doubles, so quantities 2 and 3 give "5.0", not "5".
     */
    fun calculateTotalItem() = document.stockItems.sumOf { it.quantity.toDouble() }.toString()

    /**
     * Always two decimals: amounts 10 and 2.5 give "12.50".
     */
    fun calculateTotalAmount() = "%.2f".format(document.stockItems.sumOf { it.totalAmount.toDouble() })

    /* Handle documentStockItems related process */
    fun addStockItem(stockItem: StockItem) {
        // The lookup runs before the add, so it cannot match the new item itself; a duplicate code
        // is still added and only triggers the warning.
        val duplicateItem: StockItem? = document.stockItems.find { it.code == stockItem.code }
        recyclerViewAdapter.addItem(stockItem)
        setNoItem(false)
        parentActivity.calculateTotals()
        duplicateItem?.let {
            DialogGeneric("Warning", "Multiple entries of [${stockItem.code}] detected", "OK").show(fm, "Dialog Generic")
        }
    }

    fun editStockItem(stockItem: StockItem, position: Int) {
        recyclerViewAdapter.editItem(stockItem, position)
        parentActivity.calculateTotals()
    }

    fun deleteStockItem(position: Int) {
        recyclerViewAdapter.deleteItem(position)
        // Only a delete can empty the list, so only here is the frame shown again.
        setNoItem(recyclerViewAdapter.itemCount == 0)
        parentActivity.calculateTotals()
    }

}
