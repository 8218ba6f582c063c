/*
 * Shows a searchable list of stock items. When the view is created, it turns on the loading state
 * and asks the activity to retrieve the stock list. When that finishes, every "stock_item" row is
 * read from SQLite into the adapter and loading is turned off. Text typed in the search field is
 * passed to the adapter's filter. sync clears the adapter and repeats the same
 * retrieve-then-populate path, ending with a toast.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rentanor.R
import com.rentanor.main.fragments.BaseFragment
import com.rentanor.modules.stock_item.adapters.StockItemRecyclerViewAdapter
import com.rentanor.profiles.StockItem
import com.rentanor.views.MaterialEditText

class FragmentStockItems: BaseFragment() {

	private lateinit var searchText: MaterialEditText
	private lateinit var noItemFrame: FrameLayout

	private lateinit var recyclerView		: RecyclerView
	private lateinit var recyclerViewAdapter: StockItemRecyclerViewAdapter
	private lateinit var stockItemList		: ArrayList<StockItem>
	private lateinit var noItemText			: TextView


	companion object {
		const val TAG	= "Product"
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

		val view = inflater.inflate(R.layout.fragment_search_listing, null)

		searchText 		= view.findViewById(R.id.search)
		recyclerView 	= view.findViewById(R.id.recycler_view)
		noItemFrame 	= view.findViewById(R.id.no_item_frame)
		noItemText 		= view.findViewById(R.id.no_item_text)

		// The lambda reads recyclerViewAdapter only when it runs, so assigning the adapter a few
		// lines below is in order.
		searchText.doOnTextChange{ text, _, _, _ ->
			recyclerViewAdapter.filterItem(text.toString())
		}

		stockItemList = ArrayList()

		recyclerViewAdapter = StockItemRecyclerViewAdapter(this,stockItemList)
		recyclerView.layoutManager = LinearLayoutManager(ctx)
		recyclerView.adapter = recyclerViewAdapter

		activity.loading(true)
		activity.retrieveStockList{
			populateList {
				activity.loading(false)
			}
		}

		return view
	}

	fun sync(){
		// Clearing first matters because populateList only appends, so a sync without it would
		// show every row twice.
		recyclerViewAdapter.clearList()
		activity.loading(true)

		activity.retrieveStockList{
			populateList {
				handlerAlert.setToast("Sync")
				activity.loading(false)
			}
		}
	}

	fun setNoItem(noItem: Boolean){
		val transition = Slide(Gravity.BOTTOM)
		transition.duration = 100
		transition.addTarget(noItemFrame)

		// Starting the delayed transition on the parent makes the visibility change on the next
		// line slide in or out from the bottom.
		TransitionManager.beginDelayedTransition((noItemFrame.parent as ViewGroup), transition)
		noItemFrame.visibility = if(noItem) View.VISIBLE else View.GONE
	}

	private fun populateList(callback: () -> Unit) {
		val result = handlerSQlite.getAllData("stock_item")

		for(data in result){
			val stockItem = StockItem().populateFromSQLite(handlerSQlite, data)
			recyclerViewAdapter.addItem(stockItem)
		}

		// An empty table leaves itemCount at zero, so the no-item frame is shown.
		setNoItem(recyclerViewAdapter.itemCount == 0)
		callback()
	}
}
