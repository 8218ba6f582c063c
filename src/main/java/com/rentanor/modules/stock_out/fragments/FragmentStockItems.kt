/*
 * Lists the stock items of the document held by the hosting ActivityDocumentOut and keeps the
 * list, its empty-state frame and the new-item button in step with that document. The document is
 * read from the parent activity when the view is created, so this fragment works only inside that
 * activity. Adds, edits and deletes go through the adapter, then ask the activity to recalculate
 * totals. The calculate methods sum fields over the document's stock items and return them as
 * text.
 */
package com.rentanor.modules.stock_out.fragments

import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.rentanor.R
import com.rentanor.main.dialogs.DialogGeneric
import com.rentanor.main.fragments.BaseFragment
import com.rentanor.modules.stock_out.activities.ActivityDocumentOut
import com.rentanor.modules.stock_out.adapters.SelectedStockItemRecyclerViewAdapter
import com.rentanor.profiles.Document
import com.rentanor.profiles.StockItem

class FragmentStockItems : BaseFragment() {
    companion object {
        const val TAG = "Stock Item(s)"
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: SelectedStockItemRecyclerViewAdapter
    private lateinit var newItemButton: ExtendedFloatingActionButton
    private lateinit var noItemFrame: FrameLayout

    private lateinit var document: Document

    private lateinit var parentActivity: ActivityDocumentOut

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_stock_items, null)

        newItemButton = view.findViewById(R.id.fab)
        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)

        // The cast throws a ClassCastException if this fragment is hosted by any other activity
        // type.
        parentActivity = activity as ActivityDocumentOut

        document = parentActivity.document

        val stockItems = document.stockItems
        recyclerViewAdapter = SelectedStockItemRecyclerViewAdapter(this, stockItems)
        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.adapter = recyclerViewAdapter

        // Shows the empty-state frame when the document starts with no items.
        setNoItem(recyclerViewAdapter.itemCount == 0)

        // Set button listener
        newItemButton.setOnClickListener { parentActivity.newDocument() }
        // The button starts visible only for a document whose number is still empty; setEdit can
        // change this later.
        newItemButton.visibility = if (document.number.isEmpty()) VISIBLE else GONE

        parentActivity.calculateTotals()

        return view
    }

    fun setEdit(isEdit: Boolean) {
        newItemButton.visibility = if (isEdit) VISIBLE else GONE

        recyclerViewAdapter.setEdit()
    }

    fun setNoItem(noItem: Boolean) {
        // Animates the empty-state change as a 100 ms slide from the bottom, scoped to the frame's
        // parent, which must be a ViewGroup.
        TransitionManager.beginDelayedTransition(
            noItemFrame.parent as ViewGroup,
            Slide(Gravity.BOTTOM).apply {
                duration = 100
                addTarget(noItemFrame)
            }
        )
        noItemFrame.visibility = if (noItem) VISIBLE else GONE
    }

    /**
     * Sums quantities as doubles with no rounding, so 2 and 1.5 give "3.5", whole sums read like
     * "3.0", and an empty list gives "0.0".
     */
    fun calculateTotalItem(): String {
        var totalItem = 0.0

        document.stockItems.forEach {
            totalItem += it.quantity.toDouble()
        }

        return totalItem.toString()
    }

    fun calculateTotalAmount(): String {
        var totalAmount = 0.0

        document.stockItems.forEach {
            totalAmount += it.totalAmount.toDouble()
        }

        // Formats with the default locale to two decimals, so 12.5 becomes "12.50", and some
        // locales use a comma separator.
        return String.format("%.2f", totalAmount)
    }

    fun calculateTotalDiscount(): String {
        var totalDiscount = 0.0

        document.stockItems.forEach {
            totalDiscount += it.totalDiscountAmount.toDouble()
        }

        return String.format("%.2f", totalDiscount)
    }

    fun addStockItem(stockItem: StockItem) {
        // The lookup runs before the add, so it finds only an earlier entry with the same code.
        // The item is still added, and the user only sees a warning.
        val duplicates = document.stockItems.find { it.code == stockItem.code }

        recyclerViewAdapter.addItem(stockItem)

        setNoItem(false)

        parentActivity.calculateTotals()

        if (duplicates != null) {
            DialogGeneric("Warning", "Multiple entries of [${stockItem.code}] detected", "OK").show(fm, "Dialog Generic")
        }
    }

    fun editStockItem(stockItem: StockItem, position: Int) {
        recyclerViewAdapter.editItem(stockItem, position)

        parentActivity.calculateTotals()
    }

    fun deleteStockItem(position: Int) {
        recyclerViewAdapter.deleteItem(position)

        // Brings back the empty-state frame once the last item is removed.
        setNoItem(recyclerViewAdapter.itemCount == 0)

        parentActivity.calculateTotals()
    }
}
