/*
 * Lists the stock items of the host activity's document and keeps the empty-list panel, the add
 * button and the activity's totals in step with that list. The document is read from
 * ActivityDocumentTrf when the view is created, so the fragment works only inside that activity.
 * Each add, edit or delete goes through the adapter first and then asks the activity to
 * recalculate totals. The sum methods walk document.stockItems on every call instead of keeping
 * running totals.
 */
package com.rentanor.modules.stock_trf.fragments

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
import com.rentanor.modules.stock_trf.activities.ActivityDocumentTrf
import com.rentanor.modules.stock_trf.adapters.SelectedStockItemRecyclerViewAdapter
import com.rentanor.profiles.Document
import com.rentanor.profiles.StockItem

class FragmentStockItems: BaseFragment() {
    private lateinit var parentActivity: ActivityDocumentTrf
    private lateinit var document: Document
    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: SelectedStockItemRecyclerViewAdapter
    private lateinit var noItemFrame: FrameLayout
    private lateinit var newItemButton: ExtendedFloatingActionButton

    companion object {
        const val TAG = "Stock Item(s)"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_stock_items, null)

        newItemButton = view.findViewById(R.id.fab)
        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)

        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        parentActivity = activity as ActivityDocumentTrf
        document = parentActivity.document

        val selectedStockItems = document.stockItems
        recyclerViewAdapter = SelectedStockItemRecyclerViewAdapter(this@FragmentStockItems, selectedStockItems)

        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.adapter = recyclerViewAdapter
        // The empty-list panel is shown when the adapter starts with zero items.
        setNoItem(recyclerViewAdapter.itemCount == 0)

        newItemButton.setOnClickListener {
            parentActivity.newDocument()
        }
        // New items can only be added while the document has no number yet
        newItemButton.visibility = if (document.number.isEmpty()) View.VISIBLE else View.GONE

        // Totals are calculated only after the adapter is set up.
        parentActivity.calculateTotals()

        return view
    }

    /**
     * Edit mode sets the add button's visibility directly and overrides the document-number rule
     * applied at creation.
     */
    fun setEdit(isEdit: Boolean) {
        newItemButton.visibility = if (isEdit) View.VISIBLE else View.GONE
        recyclerViewAdapter.setEdit()
    }

    fun setNoItem(noItem: Boolean) {
        val transition = Slide(Gravity.BOTTOM)
        transition.duration = 100
        transition.addTarget(noItemFrame)
        // The delayed transition must begin before the visibility change so that the change slides
        // in or out over 100 ms.
        TransitionManager.beginDelayedTransition((noItemFrame.parent as ViewGroup), transition)

        noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
    }

    /**
     * Quantities are summed as Double and returned through Double.toString, so 2 and 3 give "5.0"
     * and an empty list gives "0.0".
     */
    fun calculateTotalItem() : String {
        var totalQuantity = 0.0

        for (item in document.stockItems)
            totalQuantity += item.quantity.toDouble()

        return totalQuantity.toString()
    }

    fun calculateTotalAmount(): String {
        var totalAmount = 0.0

        for (item in document.stockItems)
            totalAmount += item.totalAmount.toDouble()

        // "%.2f" uses the default locale, so 12.5 becomes "12.50", or "12,50" in locales that use
        // a decimal comma.
        return String.format("%.2f", totalAmount)
    }

    fun calculateTotalDiscount(): String {
        var totalDiscount = 0.0

        for (item in document.stockItems)
            totalDiscount += item.totalDiscountAmount.toDouble()

        return String.format("%.2f", totalDiscount)
    }

    fun addStockItem(stockItem: StockItem) {
        // The duplicate check runs before the item is added so that the new item is not matched
        // against itself.
        val found = document.stockItems.find {
            it.code == stockItem.code
        }

        recyclerViewAdapter.addItem(stockItem)
        setNoItem(false)
        parentActivity.calculateTotals()

        // A duplicate code is still added, and the warning only follows the addition.
        if (found != null) {
            DialogGeneric(
                "Warning",
                "Multiple entries of [${stockItem.code}] detected",
                "OK"
            ).show(fm, "Dialog Generic")
        }
    }

    /**
     * The item count does not change here, so the empty-list panel is left as it is.
     */
    fun editStockItem(stockItem: StockItem, position: Int) {
        recyclerViewAdapter.editItem(stockItem, position)
        parentActivity.calculateTotals()
    }

    fun deleteStockItem(position: Int) {
        recyclerViewAdapter.deleteItem(position)
        // The empty panel comes back once the last item is removed.
        setNoItem(recyclerViewAdapter.itemCount == 0)
        parentActivity.calculateTotals()
    }
}
