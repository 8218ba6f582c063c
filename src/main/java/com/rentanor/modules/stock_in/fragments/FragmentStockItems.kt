/*
 * Shows the stock items of the document held by the hosting ActivityDocument as a list, and keeps
 * an empty-state panel and the activity's totals in step with changes. The document is read from
 * the activity when the view is built, so the other methods assume onCreateView has run. Add, edit
 * and delete go through the adapter, then ask the activity to recalculate totals. The three
 * calculateTotal methods sum fields of document.stockItems and return them as strings.
 */
package com.rentanor.modules.stock_in.fragments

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
import com.rentanor.modules.stock_in.activities.ActivityDocument
import com.rentanor.modules.stock_in.adapters.SelectedStockItemRecyclerViewAdapter
import com.rentanor.profiles.Document
import com.rentanor.profiles.StockItem

class FragmentStockItems : BaseFragment() {
    companion object {
        const val TAG = "Stock Item(s)"
    }

    private lateinit var newItemButton: ExtendedFloatingActionButton
    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: SelectedStockItemRecyclerViewAdapter
    private lateinit var noItemFrame: FrameLayout
    private lateinit var document: Document
    private lateinit var parentActivity: ActivityDocument

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_stock_items, null)

        newItemButton = view.findViewById(R.id.fab)
        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)

        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        parentActivity = activity as ActivityDocument
        document = parentActivity.document

        recyclerViewAdapter = SelectedStockItemRecyclerViewAdapter(this, document.stockItems)

        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.adapter = recyclerViewAdapter

        setNoItem(recyclerViewAdapter.itemCount == 0)

        newItemButton.setOnClickListener { parentActivity.newDocument() }

        // The new-item button starts visible only while the document has no number, for example
        // one not yet saved.
        newItemButton.visibility = if (document.number.isEmpty()) View.VISIBLE else View.GONE

        // trigger a calculate total at the parent activity
        parentActivity.calculateTotals()

        return view
    }

    fun setEdit(isEdit: Boolean) {
        newItemButton.visibility = if (isEdit) View.VISIBLE else View.GONE
        recyclerViewAdapter.setEdit()
    }

    fun setNoItem(noItem: Boolean) {
        val slide = Slide(Gravity.BOTTOM)
        slide.duration = 100
        slide.addTarget(noItemFrame)
        // Delaying the transition on the parent animates the visibility change below as a 100 ms
        // slide from the bottom, limited to noItemFrame.
        TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, slide)
        noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
    }

    fun calculateTotalItem(): String {
        var total = 0.0

        // Quantities become Doubles and the sum keeps Double's default text, so 2 and 3 give
        // "5.0", unlike the two-decimal amounts.
        document.stockItems.forEach {
            total += it.quantity.toDouble()
        }

        return "$total"
    }

    fun calculateTotalAmount(): String {
        var total = 0.0

        document.stockItems.forEach {
            total += it.totalAmount.toDouble()
        }

        // String.format uses the default locale, so the decimal separator can differ by device.
        return String.format("%.2f", total)
    }

    fun calculateTotalDiscount(): String {
        var total = 0.0

        document.stockItems.forEach {
            total += it.totalDiscountAmount.toDouble()
        }

        return String.format("%.2f", total)
    }

    fun addStockItem(stockItem: StockItem) {
        // The lookup runs before the item is added, so it only matches earlier entries with the
        // same code. A duplicate is still added, and only a warning dialog follows.
        val duplicated = document.stockItems.find { it.code == stockItem.code }

        recyclerViewAdapter.addItem(stockItem)

        setNoItem(false)

        parentActivity.calculateTotals()

        if (duplicated != null)
            DialogGeneric("Warning", "Multiple entries of [${stockItem.code}] detected", "OK")
                .show(fm, "Dialog Generic")
    }

    fun editStockItem(stockItem: StockItem, position: Int) {
        recyclerViewAdapter.editItem(stockItem, position)

        // trigger a calculate total at the parent activity
        parentActivity.calculateTotals()
    }

    fun deleteStockItem(position: Int) {
        recyclerViewAdapter.deleteItem(position)

        // The empty-state panel returns only once the adapter count reaches zero.
        setNoItem(recyclerViewAdapter.itemCount == 0)

        parentActivity.calculateTotals()
    }
}
