/*
 * Lists StockItem entries as cards, with search by name, tap to open an item and long press to
 * delete it. The constructor's dataset stays the full list, while datasetCopy holds what is on
 * screen. The Filter swaps datasetCopy and tells the fragment when nothing matches. Binding reads
 * edit state from the hosting ActivityDocument, so onCreateViewHolder must run first to set
 * activity and ctx. Card margins are given in dp and converted to pixels for the current screen
 * density.
 */
package com.rentanor.modules.return_order.adapters

import android.content.Context
import android.content.Intent
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.rentanor.R
import com.rentanor.main.activities.BaseActivity
import com.rentanor.main.adapters.BaseRecyclerViewAdapter
import com.rentanor.main.dialogs.DialogGeneric
import com.rentanor.modules.return_order.activities.ActivityDocument
import com.rentanor.modules.return_order.fragments.FragmentStockItems
import com.rentanor.modules.stock_item.activities.ActivityStockItem
import com.rentanor.profiles.StockItem

class SelectedStockItemRecyclerViewAdapter(
    private val fragment: FragmentStockItems,
    private val dataset: ArrayList<StockItem>,
) : BaseRecyclerViewAdapter<StockItem>(dataset) {

    companion object {
        private val VIEW_ID = R.layout.list_selected_stock_item
    }

    class ViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val codeText: TextView = view.findViewById(R.id.code)
        val nameText: TextView = view.findViewById(R.id.name)
        val uomText: TextView = view.findViewById(R.id.uom)
        val quantityText: TextView = view.findViewById(R.id.quantity)
    }

    private lateinit var activity: BaseActivity
    private lateinit var ctx: Context
    /**
     * Starts as the same list object as dataset, so before any search both hold the same items;
     * afterwards it holds the matched subset, or dataset again.
     */
    private var datasetCopy: ArrayList<StockItem> = dataset

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        ctx = parent.context
        // Binding later casts this same context to ActivityDocument, so the adapter only works
        // when hosted in that activity.
        activity = ctx as BaseActivity
        val view =
            LayoutInflater.from(ctx).inflate(VIEW_ID, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        bindViewHolder(holder as ViewHolder, position)
    }

    override fun getItemCount(): Int {
        return datasetCopy.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val search = constraint.toString()
                // An empty search returns dataset itself, not a copy.
                val filtered =
                    if (search.isEmpty()) dataset
                    else {
                        val resultList: ArrayList<StockItem> = ArrayList()
                        for (row in dataset) {
                            // Case-insensitive substring match on name only; for example, "drill"
                            // matches "Cordless Drill" but not an item whose code alone contains
                            // it.
                            if (row.name.lowercase().contains(search.lowercase())) {
                                Log.d("Search", search)
                                resultList.add(row)
                            }
                        }
                        resultList
                    }
                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                datasetCopy = results?.values as ArrayList<StockItem>
                // itemCount reads datasetCopy, so the assignment above must come first; zero
                // matches lets the fragment show its empty state.
                fragment.setNoItem(itemCount == 0)
                notifyDataSetChanged()
            }
        }
    }

    private fun bindViewHolder(holder: ViewHolder, position: Int) {
        val stockItem = datasetCopy[position]
        // A document with an empty number counts as editable; otherwise the activity's isEdit
        // decides.
        val isEditable =
            (if ((activity as ActivityDocument).document.number.isEmpty()) true
            else (activity as ActivityDocument).isEdit)
        // When editable, the first card gets a 100 dp top gap, otherwise 10 dp; the last card gets
        // 20 dp below. A single item gets both.
        holder.cardView.updateLayoutParams<RecyclerView.LayoutParams> {
            setMargins(
                convertToPx(20),
                if (position == 0 && isEditable) convertToPx(100)
                else convertToPx(10),
                convertToPx(20),
                if (position == itemCount - 1) convertToPx(20)
                else convertToPx(10),
            )
        }
        holder.codeText.text = stockItem.code
        holder.nameText.text = stockItem.name
        holder.uomText.text = stockItem.uom.code
        holder.quantityText.text = stockItem.quantity
        holder.cardView.setOnClickListener {
            val intent = Intent(ctx, ActivityStockItem::class.java)
            intent.putExtra("stockItem", stockItem)
            // position indexes datasetCopy, so after a search it can differ from the item's index
            // in dataset.
            intent.putExtra("position", position)
            intent.putExtra("isEdit", (activity as ActivityDocument).isEdit)
            (activity as ActivityDocument).activityLauncher.launch(intent)
        }
        holder.cardView.setOnLongClickListener {
            // The YES action passes the same filtered-list position to the fragment's delete.
            DialogGeneric("Warning", "${stockItem.code}\nAre you sure you want to delete this stock item?", "YES", { dialog, _ ->
                fragment.deleteStockItem(position)
                dialog.dismiss()
            }, "NO").show(fragment.fm, "Dialog Generic")
            // Returning true consumes the long press, so the click listener does not also fire.
            true
        }
    }

    /**
     * At density 2.0, 20 dp becomes 40 px; toInt drops any fraction.
     */
    private fun convertToPx(value: Int): Int {
        val marginPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            ctx.resources.displayMetrics
        ).toInt()
        return marginPx
    }

    /**
     * Rebinds only the first card, so its top margin follows the new edit state.
     */
    fun setEdit() {
        notifyItemChanged(0)
    }
}
