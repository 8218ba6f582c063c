/*
 * Shows a document's stock items in a list, with a button for adding more and a panel that slides
 * in when the list is empty. The view is built from the hosting activity's document, whose
 * stockItems list feeds both the adapter and the three total methods. Adding, editing and deleting
 * go through the adapter first, then ask the activity to recompute its totals.
 */
package com.rentanor.modules.stock_adj.fragments

import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.rentanor.R
import com.rentanor.main.dialogs.DialogGeneric
import com.rentanor.main.fragments.BaseFragment
import com.rentanor.modules.stock_adj.activities.ActivityDocumentAdj
import com.rentanor.modules.stock_adj.adapters.SelectedStockItemRecyclerViewAdapter
import com.rentanor.profiles.Document
import com.rentanor.profiles.StockItem
import android.widget.FrameLayout

class FragmentStockItems : BaseFragment() {

	private lateinit var document: Document
	private lateinit var recyclerView: RecyclerView
	private lateinit var recyclerViewAdapter: SelectedStockItemRecyclerViewAdapter
	private lateinit var parentActivity: ActivityDocumentAdj
	private lateinit var newItemButton: ExtendedFloatingActionButton
	private lateinit var noItemFrame: FrameLayout

	companion object {
		const val TAG = "Stock Item(s)"
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.fragment_stock_items, null)

		newItemButton = view.findViewById(R.id.fab)
		recyclerView = view.findViewById(R.id.recycler_view)
		noItemFrame = view.findViewById(R.id.no_item_frame)

		// The cast throws ClassCastException unless the fragment is hosted by ActivityDocumentAdj,
		// which must already hold its document.
		parentActivity = activity as ActivityDocumentAdj
		document = parentActivity.document

		recyclerViewAdapter = SelectedStockItemRecyclerViewAdapter(this, document.stockItems)

		recyclerView.layoutManager = LinearLayoutManager(ctx)
		recyclerView.adapter = recyclerViewAdapter
		// The empty panel starts visible only when the document holds no items.
		setNoItem(recyclerViewAdapter.itemCount == 0)

		newItemButton.setOnClickListener {
			parentActivity.newDocument()
		}

		// Documents that already have a number cannot get new items
		newItemButton.visibility = if (document.number.isNotEmpty()) View.GONE else View.VISIBLE

		parentActivity.calculateTotals()

		return view
	}

	/**
	 * This overrides the visibility rule set in onCreateView, so a numbered document shows the
	 * button again when isEdit is true.
	 */
	fun setEdit(isEdit: Boolean) {
		newItemButton.visibility = if(isEdit) View.VISIBLE else View.GONE
		recyclerViewAdapter.setEdit()
	}

	fun setNoItem(noItem: Boolean) {
		val transition = Slide(Gravity.BOTTOM)
		transition.duration = 100
		transition.addTarget(noItemFrame)
		// The delayed transition must start before the visibility change so that the change is
		// animated, sliding from the bottom over 100 ms.
		TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, transition)
		noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
	}

	/**
	 * Sums quantities as doubles and returns Double.toString, so quantities 3 and 2 give "5.0",
	 * not "5", and an empty list gives "0.0".
	 */
	fun calculateTotalItem(): String {
		var totalItem = 0.0

		document.stockItems.forEach {
			totalItem += it.quantity.toDouble()
		}

		return totalItem.toString()
	}

	/**
	 * Formats with two decimals in the default locale, as calculateTotalDiscount also does, so
	 * 10.5 and 4.25 give "14.75" and an empty list gives "0.00".
	 */
	fun calculateTotalAmount(): String {
		var totalAmount = 0.0

		document.stockItems.forEach {
			totalAmount += it.totalAmount.toDouble()
		}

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
		// The search runs before the item is added, so only earlier entries with the same code
		// count; the item is added anyway and the warning shows afterwards.
		val duplicates = document.stockItems.find { it.code == stockItem.code }

		recyclerViewAdapter.addItem(stockItem)
		setNoItem(false)
		parentActivity.calculateTotals()

		if (duplicates != null)
			DialogGeneric(
				"Warning",
				"Multiple entries of [${stockItem.code}] detected",
				"OK"
			).show(fm, "Dialog Generic")
	}

	fun editStockItem(stockItem: StockItem, position: Int) {
		recyclerViewAdapter.editItem(stockItem, position)
		parentActivity.calculateTotals()
	}

	/**
	 * The empty panel is shown again when removing the last item leaves the adapter empty.
	 */
	fun deleteStockItem(position: Int) {
		recyclerViewAdapter.deleteItem(position)
		setNoItem(recyclerViewAdapter.itemCount == 0)
		parentActivity.calculateTotals()
	}

}
