/*
 * Shows the stock items picked for an outgoing document as cards and lets the user narrow them by
 * name. The full list stays in dataset, and the list on screen is kept in datasetCopy. The filter
 * builds a subset, then publishResults swaps it in, tells the fragment whether nothing matched and
 * redraws. Binding needs the host activity to be ActivityDocumentOut, which sets the first card's
 * top gap and the edit flag. A tap opens the item through that activity's launcher, and a long
 * press asks the fragment to delete the item.
 */
package com.rentanor.modules.stock_out.adapters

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
import com.rentanor.modules.stock_item.activities.ActivityStockItem
import com.rentanor.modules.stock_out.activities.ActivityDocumentOut
import com.rentanor.modules.stock_out.fragments.FragmentStockItems
import com.rentanor.profiles.StockItem

/**
 * The fragment is told when the list is empty and performs deletions, and dataset is the full,
 * unfiltered list of items.
 */
class SelectedStockItemRecyclerViewAdapter(private val fragment: FragmentStockItems, private val dataset: ArrayList<StockItem>) : BaseRecyclerViewAdapter<StockItem> (dataset) {
    companion object {
        private val VIEW_ID = R.layout.list_selected_stock_item
    }

    /**
     * Both ctx and activity are set in onCreateViewHolder, which RecyclerView calls before any
     * bind, so binding and convertToPx can use them.
     */
    private lateinit var ctx: Context
    private lateinit var activity: BaseActivity
    /**
     * This starts as the same list object as dataset. After filtering it is either dataset again
     * (empty query) or a new list of matches, and every position refers to it.
     */
    private var datasetCopy = dataset

    override fun getItemCount(): Int {
        return datasetCopy.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        ctx = parent.context
        // This cast throws if the list is hosted by a context that is not a BaseActivity.
        activity = ctx as BaseActivity
        val view = LayoutInflater
            .from(ctx)
            .inflate(VIEW_ID, parent, false )

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        // onCreateViewHolder only ever creates this adapter's ViewHolder, so the downcast matches.
        bindViewHolder(holder as SelectedStockItemRecyclerViewAdapter.ViewHolder, position)
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * A row matches when its name contains the query, ignoring case, so "bolt" matches
             * "Hex Bolt M8".
             */
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val searchString = charSequence.toString()
                val filtered = if (searchString.isEmpty()) {
                    dataset
                }
                else {
                    val resultList: ArrayList<StockItem> = arrayListOf()

                    for (row in dataset) {
                        if (row.name.lowercase().contains(searchString.lowercase())) {
                            Log.d("Search", searchString)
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
            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                // The swapped list is in place before setNoItem reads itemCount, so the empty flag
                // reflects the new results.
                datasetCopy = filterResults?.values as ArrayList<StockItem>
                fragment.setNoItem(itemCount == 0)
                notifyDataSetChanged()
            }

        }
    }

    private fun bindViewHolder(holder: SelectedStockItemRecyclerViewAdapter.ViewHolder, position: Int) {
        val item = datasetCopy[position]
        // Items count as editable while the document has no number yet or the activity is in edit
        // mode.
        val isEditable = (activity as ActivityDocumentOut).document.number.isEmpty() || (activity as ActivityDocumentOut).isEdit

        val cardViewLayoutParams = holder.cardView.layoutParams as RecyclerView.LayoutParams
        // Margins are in dp: 20 on each side, 10 between cards, 100 above the first card when
        // editable and 20 below the last. A single item while editing gets top 100 and bottom 20.
        cardViewLayoutParams.setMargins(
            convertToPx(20),
            if (position == 0 && isEditable) convertToPx(100) else convertToPx(10),
            convertToPx(20),
            if (position == itemCount - 1) convertToPx(20) else convertToPx(10)
        )

        // Assigning layoutParams again makes the card apply the changed margins.
        holder.cardView.layoutParams = cardViewLayoutParams

        holder.codeText.text = item.code
        holder.nameText.text = item.name

        holder.unitPriceText.text = "${item.unitPrice}/${item.uom.code}"
        holder.quantityText.text = item.quantity
        holder.totalAmountText.text = item.totalAmount

        // The item screen gets the item, its index in the shown list and the edit flag, and its
        // result returns through the activity's launcher.
        holder.cardView.setOnClickListener {
            val intent = Intent(ctx, ActivityStockItem::class.java)

            intent.putExtra("stockItem", item)
            intent.putExtra("position", position)
            intent.putExtra("isEdit", (activity as ActivityDocumentOut).isEdit)

            (activity as ActivityDocumentOut).activityLauncher.launch(intent)
        }

        // YES passes this card's bound position to fragment.deleteStockItem. Returning true
        // consumes the long press so no click follows.
        holder.cardView.setOnLongClickListener {
            DialogGeneric(
                title = "Warning",
                contentString = "${item.code}\nAre you sure you want to delete this stock item?",
                positiveButtonText = "YES",
                positiveOnClickListener = { dialog, _ ->
                    fragment.deleteStockItem(position)
                    dialog.dismiss()
                },
                negativeButtonText = "NO"
            )
                .show(fragment.fm,"Dialog Generic")

            true
        }
    }

    private fun convertToPx(dp: Int): Int {
        // Scales dp by the display density and truncates, so 20 dp at density 2.75 gives 55 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), ctx.resources.displayMetrics).toInt()
    }

    /**
     * Only position 0 is rebound, so that its top margin follows the new editable state.
     */
    fun setEdit() {
        notifyItemChanged(0)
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
