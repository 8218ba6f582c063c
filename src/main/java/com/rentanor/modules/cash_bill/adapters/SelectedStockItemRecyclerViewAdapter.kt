/*
 * Shows a fragment's selected stock items as cards in a RecyclerView and filters them by name. The
 * adapter keeps the full list in dataset and the list on screen in datasetCopy; item count and
 * binding read only datasetCopy, and the Filter replaces it. Each bound card opens
 * ActivityStockItem through the host's launcher on click, and on long click asks for confirmation
 * before the fragment deletes that position. onCreateViewHolder must run before any binding,
 * because it captures the context and host activity that binding uses.
 */
package com.rentanor.modules.cash_bill.adapters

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
import com.rentanor.modules.cash_bill.activities.ActivityDocument
import com.rentanor.modules.cash_bill.fragments.FragmentStockItems
import com.rentanor.modules.stock_item.activities.ActivityStockItem
import com.rentanor.profiles.StockItem

class SelectedStockItemRecyclerViewAdapter(private val fragment: FragmentStockItems, private val dataset: ArrayList<StockItem>): BaseRecyclerViewAdapter<StockItem>(dataset) {
    companion object {
        private val VIEW_ID = R.layout.list_selected_stock_item
    }

    private lateinit var activity: BaseActivity
    private lateinit var ctx: Context
    /**
     * Starts as the same list object as dataset, not a copy, so until a filter result is
     * published, changes to dataset show here too.
     */
    private var datasetCopy = dataset

    class ViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val codeText: TextView = view.findViewById(R.id.code)
        val nameText: TextView = view.findViewById(R.id.name)
        val unitPriceText: TextView = view.findViewById(R.id.unit_price)
        val quantityText: TextView = view.findViewById(R.id.quantity)
        val totalAmountText: TextView = view.findViewById(R.id.total_amount)
    }

    /**
     * The context is captured here, so bindViewHolder and convertToPx require a view holder to
     * have been created first, and the host must be an ActivityDocument.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        ctx = parent.context
        activity = ctx as BaseActivity

        val view = LayoutInflater.from(ctx).inflate(VIEW_ID, parent, false)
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
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                // An empty query publishes the full dataset itself; any other query keeps items
                // whose name contains it ignoring case, so "bolt" keeps "Hex BOLT".
                val search = charSequence.toString()
                val filtered = if(search.isEmpty()) {
                    dataset
                } else {
                    val filteredList = ArrayList<StockItem>()

                    for (stockItem in dataset) {
                        if (stockItem.name.lowercase().contains(search.lowercase())) {
                            Log.d("Search", search)
                            filteredList += stockItem
                        }
                    }

                    filteredList
                }

                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                // Swaps the shown list, then tells the fragment whether zero items matched so it
                // can show its empty state.
                datasetCopy = filterResults?.values as ArrayList<StockItem>
                fragment.setNoItem(itemCount == 0)
                notifyDataSetChanged()
            }
        }
    }

    private fun bindViewHolder(holder: ViewHolder, position: Int) {
        // Position indexes the filtered list, not dataset.
        val stockItem = datasetCopy[position]
        // The first card gets extra top space for new or edited documents
        val isEditable = (activity as ActivityDocument).document.number.isEmpty() || (activity as ActivityDocument).isEdit

        // Margins are reset on every bind because holders are recycled. In dp: 20 left and right;
        // 100 on top for the first card when editable, else 10; 20 below the last card, else 10.
        val cardViewLp = (holder.cardView.layoutParams as RecyclerView.LayoutParams).apply {
            setMargins(
                convertToPx(20),
                if(position == 0 && isEditable) convertToPx(100) else convertToPx(10),
                convertToPx(20),
                if(position == itemCount - 1) convertToPx(20) else convertToPx(10),
            )
        }

        holder.cardView.layoutParams = cardViewLp
        holder.codeText.text = stockItem.code
        holder.nameText.text = stockItem.name
        // Shows price per unit code, such as "12.50/PCS" for unitPrice 12.50 and code PCS.
        holder.unitPriceText.text = "${stockItem.unitPrice}/${stockItem.uom.code}"
        holder.quantityText.text = stockItem.quantity
        holder.totalAmountText.text = stockItem.totalAmount

        // The position captured at bind time is sent as an extra with the item and the edit flag,
        // so the launched activity's result can refer back to this entry.
        holder.cardView.setOnClickListener {
            val intent = Intent(ctx, ActivityStockItem::class.java)
            intent.putExtra("stockItem", stockItem)
            intent.putExtra("position", position)
            intent.putExtra("isEdit", (activity as ActivityDocument).isEdit)
            (activity as ActivityDocument).activityLauncher.launch(intent)
        }

        // Returning true consumes the long press so it does not also fire the click. Deletion runs
        // only when the dialog's YES button is pressed.
        holder.cardView.setOnLongClickListener {
            DialogGeneric(
                title = "Warning",
                contentString = "${stockItem.code}\nAre you sure you want to delete this stock item?",
                positiveButtonText = "YES",
                positiveOnClickListener = { dialog, _ ->
                    fragment.deleteStockItem(position)
                    dialog.dismiss()
                },
                negativeButtonText = "NO"
            ).show(fragment.fm, "Dialog Generic")

            true
        }
    }

    /**
     * Converts dp to pixels, truncating: 10dp at density 2.0 gives 20px.
     */
    private fun convertToPx(value: Int): Int {
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            ctx.resources.displayMetrics
        )
        return px.toInt()
    }

    /**
     * Rebinds only the first card, which is the only one whose top margin depends on the edit
     * state.
     */
    fun setEdit() {
        notifyItemChanged(0)
    }
}
