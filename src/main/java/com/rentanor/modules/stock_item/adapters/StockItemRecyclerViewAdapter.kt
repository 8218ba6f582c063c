/*
 * Shows stock items as cards with code, name and base unit, filters them by code or name, and
 * opens an item screen on tap. The fragment passed in decides the tap action. Under stock_item's
 * FragmentStockItems, a tap starts ActivityStockItemInfo directly. Under any other fragment, it
 * opens ActivityStockItem through the host document activity's activityLauncher, so the result
 * goes back to that activity. Filtering replaces datasetCopy and reports an empty result to the
 * known stock item fragments. onCreateViewHolder sets ctx and activity, which binding and clicks
 * depend on.
 */
package com.rentanor.modules.stock_item.adapters

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.card.MaterialCardView
import com.rentanor.R
import com.rentanor.main.activities.BaseActivity
import com.rentanor.main.adapters.BaseRecyclerViewAdapter
import com.rentanor.main.fragments.BaseFragment
import com.rentanor.modules.cash_bill.activities.ActivityDocument
import com.rentanor.modules.stock_adj.activities.ActivityDocumentAdj
import com.rentanor.modules.stock_item.activities.ActivityStockItem
import com.rentanor.modules.stock_item.activities.ActivityStockItemInfo
import com.rentanor.modules.stock_item.fragments.FragmentStockItems
import com.rentanor.modules.stock_out.activities.ActivityDocumentOut
import com.rentanor.modules.stock_trf.activities.ActivityDocumentTrf
import com.rentanor.profiles.StockItem

import java.util.Locale

/**
 * Custom recycler view adapter to display stock item list
 */

class StockItemRecyclerViewAdapter(
    private val fragment: BaseFragment,
    private val dataset: ArrayList<StockItem>
): BaseRecyclerViewAdapter<StockItem>(dataset) {

    /**
     * Taken from the parent's context when a holder is created, and used for colours, starting
     * activities and picking the launcher.
     */
    private lateinit var activity: BaseActivity
    private lateinit var ctx: Context

    /**
     * Initially the same list object as dataset. Each published filter result replaces it.
     */
    private var datasetCopy = dataset

    companion object {
        private const val VIEW_ID = R.layout.list_stock_item
    }

    class ViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val codeText: TextView = view.findViewById(R.id.code)
        val nameText: TextView = view.findViewById(R.id.name)
        val unitPriceText: TextView = view.findViewById(R.id.unit_price)
    }

    /**
     * Checks the host activity against nine document activity types and launches the intent with
     * that type's activityLauncher. If the host matches none of them, the intent is dropped and
     * nothing opens.
     */
    private fun launchActivity(intent: Intent) {
        when (activity) {
            is ActivityDocument -> (activity as ActivityDocument).activityLauncher
                .launch(intent)
            is com.rentanor.modules.invoice.activities.ActivityDocument -> (activity as com.rentanor.modules.invoice.activities.ActivityDocument).activityLauncher
                .launch(intent)
            is com.rentanor.modules.sales_order.activities.ActivityDocument -> (activity as com.rentanor.modules.sales_order.activities.ActivityDocument).activityLauncher
                .launch(intent)
            is com.rentanor.modules.return_order.activities.ActivityDocument -> (activity as com.rentanor.modules.return_order.activities.ActivityDocument).activityLauncher
                .launch(intent)
            is com.rentanor.modules.temp_receipt.activities.ActivityDocument -> (activity as com.rentanor.modules.temp_receipt.activities.ActivityDocument).activityLauncher
                .launch(intent)
            is com.rentanor.modules.stock_in.activities.ActivityDocument -> (activity as com.rentanor.modules.stock_in.activities.ActivityDocument).activityLauncher
                .launch(intent)
            is ActivityDocumentOut -> (activity as ActivityDocumentOut).activityLauncher
                .launch(intent)
            is ActivityDocumentTrf -> (activity as ActivityDocumentTrf).activityLauncher
                .launch(intent)
            is ActivityDocumentAdj -> (activity as ActivityDocumentAdj).activityLauncher
                .launch(intent)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        ctx = parent.context
        // Throws ClassCastException if the hosting context is not a BaseActivity.
        activity = ctx as BaseActivity
        val itemView = LayoutInflater.from(ctx)
            .inflate(VIEW_ID, parent, false)

        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        bindViewHolder(holder as ViewHolder, position)
    }

    override fun getItemCount(): Int {
        // The count reflects the filtered list, and publishResults reads it to decide the empty
        // state.
        return datasetCopy.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            // Performs filtering operation with the search query
            override fun performFiltering(constraint: CharSequence?): FilterResults? {
                val search = constraint.toString()
                val resultList: ArrayList<StockItem>
                // An empty query restores the full dataset.
                resultList = if (search.isEmpty()) {
                    dataset
                } else {
                    val tempList = ArrayList<StockItem>()
                    for (row in dataset) {
                        // A row matches when its lowercased code or name contains the lowercased
                        // query. For example, "ab" matches code "AB-01" and also name "Slab".
                        val matchesCode = row.code.lowercase(Locale.ROOT)
                            .contains(search.lowercase(Locale.ROOT))
                        val matchesName = row.name.lowercase(Locale.ROOT)
                            .contains(search.lowercase(Locale.ROOT))
                        // The else-if adds a row only once when both its code and name match.
                        if (matchesCode) {
                            Log.d("Search", search)
                            tempList.add(row)
                        } else if (matchesName) {
                            Log.d("Search", search)
                            tempList.add(row)
                        }
                    }
                    tempList
                }
                val filterResults = FilterResults()
                filterResults.values = resultList
                return filterResults
            }

            // Publish the results to the main thread, updating the list with filtered items
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // datasetCopy is replaced before itemCount is read, so setNoItem receives true
                // exactly when the new result is empty. Only the five listed fragment types get
                // this call.
                datasetCopy = results?.values as ArrayList<StockItem>
                when (fragment) {
                    is FragmentStockItems -> fragment.setNoItem(itemCount == 0)
                    is com.rentanor.modules.cash_bill.fragments.FragmentStockItems -> fragment.setNoItem(itemCount == 0)
                    is com.rentanor.modules.invoice.fragments.FragmentStockItems -> fragment.setNoItem(itemCount == 0)
                    is com.rentanor.modules.sales_order.fragments.FragmentStockItems -> fragment.setNoItem(itemCount == 0)
                    is com.rentanor.modules.return_order.fragments.FragmentStockItems -> fragment.setNoItem(itemCount == 0)
                }
                // Every row is redrawn because the filtered positions no longer line up with the
                // previous list.
                notifyDataSetChanged()
            }
        }
    }

    // Function to bind view holder items
    private fun bindViewHolder(holder: ViewHolder, position: Int) {
        // Position indexes the filtered list, not the full dataset.
        val stockItem = datasetCopy[position]

        holder.codeText.text = stockItem.code
        holder.nameText.text = stockItem.name

        // Set OnClickListener for the card view
        val onClickListener = if (fragment is FragmentStockItems) {
            holder.unitPriceText.setTextColor(ContextCompat.getColor(ctx, R.color.primary))
            holder.unitPriceText.text = stockItem.baseUOM

            View.OnClickListener {
                // Started with plain startActivity, so no result comes back to the document
                // activities.
                val intent = Intent(ctx, ActivityStockItemInfo::class.java)

                // Pass stock item as serializable type in activity
                intent.putExtra("stockItem", stockItem)

                activity.startActivity(intent)
            }
        } else {
            holder.unitPriceText.setTextColor(ContextCompat.getColor(ctx, R.color.primary))
            holder.unitPriceText.text = stockItem.baseUOM

            View.OnClickListener {
                // Goes through launchActivity so the hosting document activity's launcher receives
                // the result of ActivityStockItem.
                val intent = Intent(ctx, ActivityStockItem::class.java)

                // Pass stock item as serializable type in activity
                intent.putExtra("stockItem", stockItem)

                // Launch through the hosting document activity's launcher
                launchActivity(intent)
            }
        }
        // A new listener is set on every bind, so a recycled card always opens the item it
        // currently shows.
        holder.cardView.setOnClickListener(onClickListener)

    }
}
