/*
 * Shows a document's selected stock items as cards in a list, filtered by name, and lets the user
 * open an item for editing or delete it after a confirmation. The list shown is datasetCopy, which
 * starts as the full dataset and is replaced by each filter result; item count, binding and click
 * positions all read from it. Binding needs activity and ctx, which onCreateViewHolder takes from
 * the parent's context, so the host must be an ActivityDocument. Edits go through the activity's
 * launcher and deletions through the fragment.
 */
package com.rentanor.modules.sales_order.adapters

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
import com.rentanor.modules.sales_order.activities.ActivityDocument
import com.rentanor.modules.sales_order.fragments.FragmentStockItems
import com.rentanor.modules.stock_item.activities.ActivityStockItem
import com.rentanor.profiles.StockItem

class SelectedStockItemRecyclerViewAdapter(
    private val fragment: FragmentStockItems,
    private val dataset: ArrayList<StockItem>
) : BaseRecyclerViewAdapter<StockItem>(dataset) {

    /**
     * Set in onCreateViewHolder; reading it before a holder has been created throws.
     */
    private lateinit var activity: BaseActivity
    private lateinit var ctx: Context
    /**
     * Starts as the same list object as dataset, not a copy; after filtering it holds either
     * dataset itself or a newly built list.
     */
    private var datasetCopy = dataset

    companion object {
        private val VIEW_ID: Int = R.layout.list_selected_stock_item
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        this.ctx = parent.context
        this.activity = ctx as BaseActivity

        // Create a new view.
        val view = LayoutInflater.from(ctx).inflate(VIEW_ID, parent , false)

        // Return a new holder instance
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        bindViewHolder(holder as ViewHolder, position)
    }

    override fun getItemCount() = datasetCopy.size

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                // toString on a null constraint gives the text "null", so only an empty constraint
                // takes the unfiltered branch.
                val search = constraint.toString()
                // An empty search returns the original dataset object, restoring the full list.
                val filtered = if (search.isEmpty()) {
                    dataset
                } else {
                    val resultList = ArrayList<StockItem>()

                    for (row in dataset) {
                        // Case-insensitive substring match on the name only, e.g. search "bolt"
                        // matches "Hex Bolt M8".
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

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // The filter posts its result here on the main thread, so datasetCopy is set only
                // here, before the fragment and the list are told to refresh.
                datasetCopy = results?.values as ArrayList<StockItem>
                // itemCount already reflects the new datasetCopy, so the fragment shows its empty
                // state exactly when nothing matched.
                fragment.setNoItem(itemCount == 0)
                notifyDataSetChanged()
            }
        }
    }

    private fun bindViewHolder(holder: ViewHolder, position: Int) {
        val stockItem = datasetCopy[position]

        // Items count as editable while the document has no number yet or the activity is in edit
        // mode.
        val isEditable = (activity as ActivityDocument).document.number.isEmpty() || (activity as ActivityDocument).isEdit

        // Add margins
        val params: RecyclerView.LayoutParams = holder.cardView.layoutParams as RecyclerView.LayoutParams
        // Each card gets 20dp side margins and 10dp top and bottom, except the first card, which
        // gets a 100dp top margin when editable, and the last card, which gets a 20dp bottom
        // margin.
        params.setMargins(
            convertToPx(20),
            if (position == 0 && isEditable) convertToPx(100) else convertToPx(10),
            convertToPx(20),
            if (position == itemCount - 1) convertToPx(20) else convertToPx(10))
        holder.cardView.layoutParams = params

        // Bind data.
        holder.codeText.text = stockItem.code
        holder.nameText.text = stockItem.name
        holder.uomText.text = stockItem.uom.code
        holder.quantityText.text = stockItem.quantity

        // Edit stock item
        holder.cardView.setOnClickListener {
            val intent = Intent(ctx, ActivityStockItem::class.java)
            intent.putExtra("stockItem", stockItem)
            // position indexes datasetCopy, so while a filter is active it is the index in the
            // filtered list.
            intent.putExtra("position", position)
            intent.putExtra("isEdit",(activity as ActivityDocument).isEdit )
            (activity as ActivityDocument).activityLauncher.launch(intent)
        }

        // Delete stock item
        holder.cardView.setOnLongClickListener {
                // The confirm button passes the same filtered-list position to
                // fragment.deleteStockItem before dismissing the dialog.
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
            // Returning true consumes the long press so the click listener does not also fire.
            true
        }
    }

    private fun convertToPx(dp: Int): Int {
        // Converts dp using the screen density and truncates, e.g. 20dp at density 2.0 gives 40px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), ctx.resources.displayMetrics).toInt()
    }

    /**
     * Rebinding the first item reapplies its top margin after the edit state changes.
     */
    fun setEdit(){
        notifyItemChanged(0)
    }

    /**
     * Looks up the card's views once per holder so binding only sets their values.
     */
    class ViewHolder constructor(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val codeText: TextView = view.findViewById(R.id.code)
        val nameText: TextView = view.findViewById(R.id.name)
        val uomText: TextView = view.findViewById(R.id.uom)
        val quantityText: TextView = view.findViewById(R.id.quantity)
    }
}
