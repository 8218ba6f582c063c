/*
 * Shows the selected stock items as cards in a list, filters them by name, and opens the stock
 * item screen for the card that is tapped. The Filter builds its matches from the full dataset and
 * swaps the result into datasetCopy, which item counts and binding then read. onCreateViewHolder
 * has to run before any binding, because it sets the context and activity that binding and dp
 * conversion use. Binding also needs the host to be an ActivityDocument.
 */
package com.rentanor.modules.temp_receipt.adapters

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
import com.rentanor.modules.stock_item.activities.ActivityStockItem
import com.rentanor.modules.temp_receipt.activities.ActivityDocument
import com.rentanor.profiles.StockItem

import java.util.ArrayList
import java.util.Locale

class SelectedStockItemRecyclerViewAdapter(
    private val dataset: ArrayList<StockItem>
) : BaseRecyclerViewAdapter<StockItem>(dataset) {

    private lateinit var ctx: Context
    private lateinit var activity: BaseActivity
    /**
     * Starts as the same list object as dataset; publishResults swaps in the filtered subset.
     */
    private var datasetCopy: ArrayList<StockItem> = dataset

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

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        ctx = parent.context
        // The cast throws if the adapter sits in an activity that is not a BaseActivity.
        activity = ctx as BaseActivity
        val view = LayoutInflater.from(ctx)
            .inflate(VIEW_ID, parent, false)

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
                val charSearch = charSequence.toString()
                // An empty query shows the whole dataset. Any other query keeps rows whose name
                // contains it, ignoring case, so "bo" matches "Bolt".
                val filtered = if (charSearch.isEmpty()) {
                    dataset
                } else {
                    val datasetFiltered = ArrayList<StockItem>()
                    for (row in dataset) {
                        if (row.name.lowercase(Locale.ROOT)
                                .contains(charSearch.lowercase(Locale.ROOT))
                        ) {
                            Log.d("Search", charSearch)
                            datasetFiltered.add(row)
                        }
                    }
                    datasetFiltered
                }
                val filterResults = FilterResults()
                filterResults.values = filtered

                return filterResults
            }

            override fun publishResults(s: CharSequence?, filterResults: FilterResults?) {
                // Every later count and bind reads this list, so positions refer to the filtered
                // view.
                datasetCopy = filterResults?.values as ArrayList<StockItem>
                notifyDataSetChanged()
            }

        }
    }

    private fun bindViewHolder(holder: ViewHolder, position: Int) {
        val data = datasetCopy[position]
        // The first card gets extra room at the top when the document has no number or is being
        // edited.
        val isFirstItemHidden = when {
            (activity as ActivityDocument).document.number.isEmpty() -> true
            (activity as ActivityDocument).isEdit -> true
            else -> false
        }

        val cardView = holder.cardView
        val layoutParams = cardView.layoutParams as RecyclerView.LayoutParams

        // Margins are 20dp on each side and 10dp between cards. The first card gets 100dp above it
        // when isFirstItemHidden is true, and the last card gets 20dp below it.
        layoutParams.setMargins(
            convertToPx(20),
            if (position == 0 && (isFirstItemHidden)) convertToPx(100) else convertToPx(10),
            convertToPx(20),
            if (position == itemCount - 1) convertToPx(20) else convertToPx(10)
        )

        cardView.layoutParams = layoutParams
        holder.codeText.text = data.code
        holder.nameText.text = data.name
        holder.uomText.text = data.uom.code
        holder.quantityText.text = data.quantity

        holder.cardView.setOnClickListener {

            val intent = Intent(ctx, ActivityStockItem::class.java)
            intent.putExtra("stockItem", data)
            // The position is an index into datasetCopy, so after filtering it may differ from the
            // item's index in dataset.
            intent.putExtra("position", position)
            intent.putExtra("isEdit", (activity as ActivityDocument).isEdit)
            (activity as ActivityDocument).activityLauncher.launch(intent)

        }
    }

    /**
     * Scales by screen density and truncates the result, so 20dp at density 2.0 becomes 40px.
     */
    private fun convertToPx(dp: Int): Int{
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            ctx.resources.displayMetrics
        ).toInt()
    }

    /**
     * Rebinds only the first card, so its top margin picks up the current isEdit value.
     */
    fun setEdit() {
        notifyItemChanged(0)
    }

}
