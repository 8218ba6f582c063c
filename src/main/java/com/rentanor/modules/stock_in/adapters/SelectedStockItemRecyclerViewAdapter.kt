/*
 * Shows the stock items picked for a stock-in document as cards in a RecyclerView, with a name
 * search, tap to open and long press to delete. The constructor list is the full set, while
 * datasetCopy holds whatever the last filter published. Both the item count and binding read
 * datasetCopy, so the screen follows the latest filter result. The context and hosting activity
 * are captured when a view holder is created. Binding casts that activity to ActivityDocument to
 * read the document number, the edit flag and the launcher. Deletion and the empty-list state are
 * handed back to the owning FragmentStockItems.
 */
package com.rentanor.modules.stock_in.adapters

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
import com.rentanor.modules.stock_in.activities.ActivityDocument
import com.rentanor.modules.stock_in.fragments.FragmentStockItems
import com.rentanor.modules.stock_item.activities.ActivityStockItem
import com.rentanor.profiles.StockItem

class SelectedStockItemRecyclerViewAdapter(private val fragment: FragmentStockItems, private val dataset: ArrayList<StockItem>) : BaseRecyclerViewAdapter<StockItem>(dataset) {
    companion object {
        private const val VIEW_ID = R.layout.list_selected_stock_item
    }

    /**
     * Set in onCreateViewHolder, so binding and convertToPx only work after a holder has been
     * created; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var ctx: Context
    private lateinit var activity: BaseActivity
    /**
     * Starts as the same list object as dataset, not a copy, so before any filtering the full list
     * is shown.
     */
    private var datasetCopy: ArrayList<StockItem> = dataset

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        ctx = parent.context
        activity = ctx as BaseActivity

        val view = LayoutInflater.from(ctx)
            .inflate(VIEW_ID, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        bindViewHolder(holder as ViewHolder, position)
    }

    override fun getItemCount(): Int {
        // Counts the filtered list, so every position passed to binding indexes datasetCopy, not
        // dataset.
        return datasetCopy.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val search = constraint.toString()

                // An empty query publishes dataset itself, which restores the full list; otherwise
                // matching is a case-insensitive substring test on the name only, so "bol" matches
                // "Steel BOLT".
                val filtered = if (search.isEmpty()) {
                    dataset
                } else {
                    val resultList = ArrayList<StockItem>()

                    for (row in dataset) {
                        if ((row.name.lowercase()).contains(search.lowercase())) {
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

            /**
             * The new list is swapped in before itemCount is read, so setNoItem sees the filtered
             * size, for example true when no name matched.
             */
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                datasetCopy = results?.values as ArrayList<StockItem>
                fragment.setNoItem(itemCount == 0)
                notifyDataSetChanged()
            }
        }
    }

    private fun bindViewHolder(holder: ViewHolder, position: Int) {
        val item = datasetCopy[position]
        // The first card gets a larger top margin for new documents and while editing
        val isEditable = if ((activity as ActivityDocument).document.number.isNotEmpty()) (activity as ActivityDocument).isEdit else true

        // Margins are reset on every bind because holders are recycled. With three items, position
        // 0 gets a 100 dp top margin when editable (10 dp otherwise), position 2 gets a 20 dp
        // bottom margin, and every card gets 20 dp on each side.
        holder.cardView.updateLayoutParams<RecyclerView.LayoutParams> {
            setMargins(convertToPx(20), if (position == 0 && isEditable) convertToPx(100) else convertToPx(10), convertToPx(20), if (position == itemCount - 1) convertToPx(
                    20) else convertToPx(10))
        }

        holder.codeText.text = item.code
        holder.nameText.text = item.name
        holder.unitPriceText.text = "${item.unitPrice}/${item.uom.code}"
        holder.quantityText.text = item.quantity
        holder.totalAmountText.text = item.totalAmount

        holder.cardView.setOnClickListener {
            // The item, its position in the displayed list and the current edit flag are sent to
            // ActivityStockItem through the activity's launcher.
            val intent = Intent(ctx, ActivityStockItem::class.java)
            intent.putExtra("stockItem", item)
            intent.putExtra("position", position)
            intent.putExtra("isEdit", (activity as ActivityDocument).isEdit)
            (activity as ActivityDocument).activityLauncher.launch(intent)
        }

        // Asks for confirmation, then passes the bound position to the fragment for deletion;
        // returning true consumes the long click so no normal click follows.
        holder.cardView.setOnLongClickListener{
            DialogGeneric("Warning", "${item.code}\nAre you sure you want to delete this stock item?", "YES", positiveOnClickListener = {dialog, _ ->
                fragment.deleteStockItem(position)
                dialog.dismiss()
            }, negativeButtonText = "NO").show(fragment.fm, "Dialog Generic")
            true
        }
    }

    /**
     * Rebinds only the first card so its top margin is recomputed after the edit flag changes.
     */
    fun setEdit() {notifyItemChanged(0)}

    /**
     * Converts dp to pixels with the current display density and truncates, so 20 dp at density
     * 2.75 gives 55 px and 10 dp at 1.5 gives 15 px.
     */
    private fun convertToPx(value: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            ctx.resources.displayMetrics).toInt()
    }

    class ViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val codeText: TextView = view.findViewById(R.id.code)
        val nameText: TextView = view.findViewById(R.id.name)
        val unitPriceText: TextView = view.findViewById(R.id.unit_price)
        val quantityText: TextView = view.findViewById(R.id.quantity)
        val totalAmountText: TextView = view.findViewById(R.id.total_amount)
    }
}
