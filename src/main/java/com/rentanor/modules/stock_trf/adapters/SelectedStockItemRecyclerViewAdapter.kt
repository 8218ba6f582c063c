/*
 * Shows the stock items picked for a transfer document as cards, with a name filter, tap-to-open
 * and long-press-to-delete. The constructor list stays the full set, while datasetCopy holds what
 * is displayed. getFilter swaps datasetCopy and redraws, and bindViewHolder reads only from
 * datasetCopy. Context and activity are captured on the first onCreateViewHolder call, so binding
 * relies on that having run. The hosting activity must be an ActivityDocumentTrf, or the casts in
 * binding throw.
 */
package com.rentanor.modules.stock_trf.adapters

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
import com.rentanor.modules.stock_item.activities.ActivityStockItem
import com.rentanor.modules.stock_trf.activities.ActivityDocumentTrf
import com.rentanor.modules.stock_trf.fragments.FragmentStockItems
import com.rentanor.profiles.StockItem

class SelectedStockItemRecyclerViewAdapter(
    private val fragment: FragmentStockItems,
    private val dataset: ArrayList<StockItem>
) :
    BaseRecyclerViewAdapter<StockItem>(dataset) {

    /**
     * Set in onCreateViewHolder from the parent's context, so binding or convertToPx before any
     * holder exists would throw.
     */
    private lateinit var ctx: Context
    /**
     * The same object as ctx, cast once to BaseActivity; binding casts it again to
     * ActivityDocumentTrf to read the document, the edit flag and the launcher.
     */
    private lateinit var activity: BaseActivity

    /**
     * Starts as the very same list as dataset, not a copy, so until a filter runs both names refer
     * to one list; after filtering it may be a new, shorter list built by performFiltering.
     */
    private var datasetCopy = dataset

    /**
     * Looks up each child view once when a row is inflated, so binding only sets text and
     * listeners.
     */
    class ViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val codeText: TextView = view.findViewById(R.id.code)
        val nameText: TextView = view.findViewById(R.id.name)
        val unitPriceText: TextView = view.findViewById(R.id.unit_price)
        val quantityText: TextView = view.findViewById(R.id.quantity)
        val totalAmountText: TextView = view.findViewById(R.id.total_amount)
    }

    companion object {
        private val VIEW_ID = R.layout.list_selected_stock_item
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        ctx = parent.context
        activity = ctx as BaseActivity
        return ViewHolder(
            LayoutInflater
                .from(ctx)
                .inflate(VIEW_ID, parent, false)
        )
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        bindViewHolder(holder as ViewHolder, position)
    }

    /**
     * Counts the filtered list, not dataset, so after a search only the matches are shown.
     */
    override fun getItemCount(): Int {
        return datasetCopy.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Tests each name against the full dataset every time, so both narrowing and widening
             * a search work. The test is a case-insensitive substring match: query "Bo" keeps
             * "Bolt M8" and "elbow". An empty query returns dataset itself.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val search = constraint.toString()
                val filtered = if (search.isEmpty()) {
                    dataset
                } else {
                    val resultList = ArrayList<StockItem>()
                    for (row in dataset) {
                        if (row
                                .name
                                .lowercase()
                                .contains(search.lowercase())
                        ) {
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
             * Replaces the shown list first, so itemCount used for the empty-state flag already
             * reflects the new results; then every row is redrawn.
             */
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                datasetCopy = results?.values as ArrayList<StockItem>
                fragment.setNoItem(itemCount == 0)
                notifyDataSetChanged()
            }

        }
    }

    private fun bindViewHolder(holder: ViewHolder, position: Int) {
        val stockItem = datasetCopy[position]

        // Rows count as editable when the document has no number yet or the activity is in edit
        // mode.
        val isEditable =
            activity.let { (it as ActivityDocumentTrf).document.number.isEmpty() || it.isEdit }

        // Sides always get 20dp. The first row gets 100dp on top only while editable, else 10dp.
        // The last row gets 20dp at the bottom, else 10dp. A single-row list in edit mode
        // therefore gets 100dp top and 20dp bottom.
        holder.cardView.updateLayoutParams<RecyclerView.LayoutParams> {
            setMargins(
                convertToPx(20),
                if (position == 0 && isEditable)
                    convertToPx(100)
                else
                    convertToPx(10),
                convertToPx(20),
                if (position == itemCount - 1)
                    convertToPx(20)
                else
                    convertToPx(10)
            )
        }

        holder.codeText.text = stockItem.code
        holder.nameText.text = stockItem.name
        holder.unitPriceText.text =
            "${stockItem.unitPrice}/${stockItem.uom.code}"
        holder.quantityText.text = stockItem.quantity
        holder.totalAmountText.text = stockItem.totalAmount

        // Opens the item screen with the item, its index in the shown list and the edit flag; the
        // result comes back through the activity's activityLauncher.
        holder.cardView.setOnClickListener {
            val goToActivityStockItemIntent =
                Intent(ctx, ActivityStockItem::class.java)
            goToActivityStockItemIntent.run {
                this.putExtra(
                    "stockItem",
                    stockItem
                )
                this.putExtra("position", position)
                this.putExtra("isEdit", (activity as ActivityDocumentTrf).isEdit)
            }

            (activity as ActivityDocumentTrf).activityLauncher.launch(
                goToActivityStockItemIntent
            )
        }
        // Asks before deleting, and only YES calls fragment.deleteStockItem with this row's index.
        // Returning true consumes the long press, so the tap handler does not also run.
        holder.cardView.setOnLongClickListener {
            DialogGeneric(
                "Warning",
                "${stockItem.code}\nAre you sure you want to delete this stock item?",
                "YES",
                { dialog, _ ->
                    fragment.deleteStockItem(position)
                    dialog.dismiss()
                },
                "NO"
            ).show(fragment.fm, "Dialog Generic")
            true
        }
    }

    /**
     * Scales dp by the screen density and truncates the result: 20dp at density 2.625 is 52.5,
     * which becomes 52px.
     */
    private fun convertToPx(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            ctx.resources.displayMetrics
        ).toInt()
    }

    /**
     * Rebinds only row 0, because its top margin is the only part of binding that depends on the
     * edit state.
     */
    fun setEdit() {
        notifyItemChanged(0)
    }
}
