/*
 * Shows the stock items picked for a stock adjustment document as cards, with a search box that
 * narrows them by name. The full list stays in dataset, while datasetCopy holds what is on screen;
 * item count and binding read only datasetCopy, so a published filter result swaps that list and
 * redraws. A tap opens the item screen through the host activity's launcher, passing the item, its
 * position and the edit flag. A long press asks for confirmation and then hands the deletion to
 * the fragment. onCreateViewHolder must run before any binding, because it sets the context and
 * activity that binding and dp conversion rely on.
 */
package com.rentanor.modules.stock_adj.adapters

import android.content.Context
import android.content.Intent
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.rentanor.R
import com.rentanor.main.activities.BaseActivity
import com.rentanor.main.adapters.BaseRecyclerViewAdapter
import com.rentanor.main.dialogs.DialogGeneric
import com.rentanor.modules.stock_adj.activities.ActivityDocumentAdj
import com.rentanor.modules.stock_adj.fragments.FragmentStockItems
import com.rentanor.modules.stock_item.activities.ActivityStockItem
import com.rentanor.profiles.StockItem
import java.util.Locale

class SelectedStockItemRecyclerViewAdapter(
    private val fragment: FragmentStockItems,
    private val dataset: ArrayList<StockItem>
): BaseRecyclerViewAdapter<StockItem>(dataset) {
    companion object {
        private val VIEW_ID = R.layout.list_selected_stock_item
    }
    /**
     * Both are taken from the parent view's context in onCreateViewHolder; binding further casts
     * the activity to ActivityDocumentAdj, so this adapter only works inside that screen.
     */
    private lateinit var activity: BaseActivity
    private lateinit var ctx: Context
    /**
     * Starts as the same list object as dataset, so the full list shows until a filter result is
     * published; after a non-empty search it points to a new list.
     */
    private var datasetCopy: ArrayList<StockItem> = dataset

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        this.ctx = parent.context
        this.activity = this.ctx as BaseActivity

        val view = LayoutInflater.from(this.ctx).inflate(VIEW_ID, parent, false)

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
                // Kotlin turns a null constraint into the text "null", so only an empty constraint
                // brings back the full list.
                val search = constraint.toString()

                val filtered = if (search.isEmpty()) {
                    dataset
                } else {
                    val resultList = ArrayList<StockItem>()
                    for (row in dataset) {
                        // Case-insensitive substring match on the name only, for example "bolt"
                        // matches "Hex BOLT M8".
                        val condition = (row.name.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)))

                        if (condition) {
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

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Android calls this on the UI thread after performFiltering finishes. The
                // fragment's empty-state view is updated from the new count before the list is
                // redrawn.
                datasetCopy = results?.values as ArrayList<StockItem>

                fragment.setNoItem(itemCount == 0)

                notifyDataSetChanged()
            }

        }
    }

    private fun bindViewHolder(holder: ViewHolder, position: Int) {
        val stockItem = datasetCopy[position]
        // Rows count as editable while the document has no number yet, meaning it is new, or while
        // the activity is in edit mode.
        val isEditable = (activity as ActivityDocumentAdj).document.number.isEmpty() || (activity as ActivityDocumentAdj).isEdit

        // Side margins are 20dp. The first row's top margin is 100dp when editable and 10dp
        // otherwise, and the last row's bottom margin is 20dp, so a single editable item gets
        // 100dp on top and 20dp below.
        holder.cardView.layoutParams = (holder.cardView.layoutParams as RecyclerView.LayoutParams).also {
            it.setMargins(convertToPx(20), if (position==(0) && isEditable) convertToPx(100) else convertToPx(10), convertToPx(20), if (position==(itemCount - 1)) convertToPx(20) else convertToPx(10))
        }
        holder.codeText.text = stockItem.code
        holder.nameText.text = stockItem.name
        holder.unitPriceText.text = "${stockItem.unitPrice}/${stockItem.uom.code}"
        holder.quantityText.text = stockItem.quantity
        holder.totalAmountText.text = stockItem.totalAmount
        holder.cardView.setOnClickListener {
            (activity as ActivityDocumentAdj).activityLauncher.launch(Intent(ctx, ActivityStockItem::class.java).also {
                it.putExtra("stockItem", stockItem)
                it.putExtra("position", position)
                it.putExtra("isEdit", (activity as ActivityDocumentAdj).isEdit)
            })
        }
        holder.cardView.setOnLongClickListener {
            // YES deletes the bound position through the fragment and then closes the dialog. NO
            // is given no action.
            DialogGeneric(
                "Warning",
                "${stockItem.code}\nAre you sure you want to delete this stock item?",
                "YES",
                { dialog, _ -> fragment.deleteStockItem(position); dialog.dismiss() },
                "NO"
            ).show(fragment.fm, "Dialog Generic")
            // Returning true consumes the long press, so no click follows it.
            true
        }
    }

    private fun convertToPx(dp: Int): Int {
        // Scales by screen density and truncates; at density 2.625, 20dp gives 52.5, which becomes
        // 52px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), ctx.resources.displayMetrics).toInt()
    }

    /**
     * Only row 0 is rebound, because its top margin is the only layout that depends on the edit
     * state.
     */
    fun setEdit() {
        notifyItemChanged(0)
    }

    class ViewHolder(view: View): BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val codeText: TextView = view.findViewById(R.id.code)
        val nameText: TextView = view.findViewById(R.id.name)
        val unitPriceText: TextView = view.findViewById(R.id.unit_price)
        val quantityText: TextView = view.findViewById(R.id.quantity)
        val totalAmountText: TextView = view.findViewById(R.id.total_amount)
    }
}
