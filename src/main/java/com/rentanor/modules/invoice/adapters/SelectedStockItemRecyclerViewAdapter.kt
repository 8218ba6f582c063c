/*
 * Shows the stock items chosen for a document as cards in a list, with a name search through
 * getFilter. Items flow from dataset through the filter into datasetCopy, which alone drives the
 * item count and binding. The context and host activity are captured in onCreateViewHolder, so
 * binding relies on that having run and on the host being an ActivityDocument. Tapping a card
 * opens ActivityStockItem through the activity's launcher. A long press asks for confirmation and
 * then passes the deletion to the fragment.
 */
package com.rentanor.modules.invoice.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView

import androidx.core.content.ContextCompat.getColor
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView
import com.rentanor.R
import com.rentanor.main.activities.BaseActivity
import com.rentanor.main.adapters.BaseRecyclerViewAdapter
import com.rentanor.main.dialogs.DialogGeneric
import com.rentanor.modules.invoice.activities.ActivityDocument
import com.rentanor.modules.invoice.fragments.FragmentStockItems
import com.rentanor.modules.stock_item.activities.ActivityStockItem
import com.rentanor.profiles.StockItem


class SelectedStockItemRecyclerViewAdapter (

    private val fragment : FragmentStockItems,
    private val dataset : ArrayList<StockItem>

) : BaseRecyclerViewAdapter<StockItem>(dataset) {

    /**
     * Set on each onCreateViewHolder from the parent view, and used later by binding and
     * convertToPx.
     */
    private lateinit var ctx : Context
    /**
     * Cast from the parent's context; binding casts it again to ActivityDocument, which throws if
     * the host is another activity.
     */
    private lateinit var activity : BaseActivity
    /**
     * Starts as the same list object as dataset, so the full list shows until a filter result
     * replaces it.
     */
    private var datasetCopy : ArrayList<StockItem> = dataset

    companion object {

        private val VIEW_ID = R.layout.list_selected_stock_item

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        ctx = parent.context
        activity = parent.context as BaseActivity

        val view : View = LayoutInflater
            .from(ctx)
            .inflate(SelectedStockItemRecyclerViewAdapter.VIEW_ID, parent, false)

        return ViewHolder(view)

    }

    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {

        bindViewHolder(holder as ViewHolder, position)

    }

    /**
     * Counts the filtered list, not dataset, so the count matches what binding indexes into.
     */
    override fun getItemCount() : Int {

        return datasetCopy.size

    }

    override fun getFilter() : Filter {

        return object : Filter() {

            /**
             * Matching ignores case and checks whether the constraint appears anywhere in the
             * name, so "red" matches "Red Filled Cylinder". An empty constraint returns dataset
             * itself rather than a copy.
             */
            override fun performFiltering(constraint : CharSequence?) : FilterResults {

                val filtered =

                    if (constraint.toString().isEmpty()) {

                        dataset

                    } else {

                        val resultList : ArrayList<StockItem> = ArrayList()

                        for (row in dataset) {

                            if (row.name.lowercase().contains(constraint.toString().lowercase())) {

                                Log.d("Search", constraint.toString())
                                resultList.add(row)
                            }

                        }

                        resultList

                    }

                val filterResults = FilterResults()
                filterResults.values = filtered

                return filterResults

            }

            @SuppressLint("NotifyDataSetChanged")
            override fun publishResults(constraint : CharSequence?, results : FilterResults?) {

                // Swaps in the list built by performFiltering; itemCount on the next line already
                // reads this new list.
                datasetCopy = results?.values as ArrayList<StockItem>
                // Tells the fragment whether the search left nothing to show.
                fragment.setNoItem(itemCount == 0)

                notifyDataSetChanged()

            }

        }

    }

    @SuppressLint("SetTextI18n")
    private fun bindViewHolder(holder : ViewHolder, position : Int) {

        // Indexes the filtered list, so position is a place in the visible rows and not in
        // dataset.
        val stockItem : StockItem = datasetCopy[position]

        // A document with an empty number is treated as new and therefore editable; otherwise the
        // activity's isEdit flag decides.
        val isEditable =

            if ((activity as ActivityDocument).document.number.isEmpty()) {

                true

            } else {

                (activity as ActivityDocument).isEdit

            }

        val layoutParams = holder.cardView.layoutParams as RecyclerView.LayoutParams

        // The first card gets a 100dp top gap only while editable, and the last card gets a 20dp
        // bottom gap. A single-item list gets both.
        layoutParams.setMargins(
            convertToPx(20),
            if (position == 0 && isEditable) convertToPx(100) else convertToPx(10),
            convertToPx(20),
            if (position == itemCount - 1) convertToPx(20) else convertToPx(10))

        holder.cardView.layoutParams = layoutParams
        holder.codeText.text = stockItem.code
        holder.nameText.text = stockItem.name

        // Only these three exact names get a colour. Other names get the code's plain colour back,
        // since a recycled view may still hold a cylinder colour.
        when (stockItem.name) {

            "Red Filled Cylinder" -> {

                holder.nameText.setTextColor(getColor(ctx, R.color.petros))

            } "Yellow Filled Cylinder" -> {

                holder.nameText.setTextColor(getColor(ctx, R.color.yellow))

            } "Green Filled Cylinder" -> {

                holder.nameText.setTextColor(getColor(ctx, R.color.petronas))

            } else -> {

                // Copies the code text's colour list onto the name.
                holder.nameText.setTextColor(holder.codeText.textColors)

            }

        }

        holder.unitPriceText.text = "RM ${stockItem.unitPrice}/${stockItem.uom.code}"
        holder.quantityText.text = stockItem.quantity
        holder.totalAmountText.text = "RM ${stockItem.totalAmount}"

        holder.cardView.setOnClickListener {

            val intent = Intent(ctx, ActivityStockItem::class.java)

            intent.putExtra("stockItem", stockItem)
            // This is the index in the filtered list at bind time, and the activity gets it back
            // through its launcher.
            intent.putExtra("position", position)
            intent.putExtra("isEdit", (activity as ActivityDocument).isEdit)

            (activity as ActivityDocument).activityLauncher.launch(intent)

        }

        holder.cardView.setOnLongClickListener {

            // Deletion happens only after "YES" is pressed, and it uses the visible-list position
            // captured when the row was bound.
            DialogGeneric("Warning", "${stockItem.code}\nAre you sure you want to delete this stock item?", "YES", { dialog : DialogInterface, _ : Int ->

                fragment.deleteStockItem(position)
                dialog.dismiss()

            }, "NO").show(fragment.fm, "Dialog Generic")

            // Returning true consumes the long press, so a plain click is not also fired.
            true

        }

    }

    /**
     * Converts dp to pixels with the screen density, then truncates. For example, 10dp at density
     * 1.33 gives 13.3, which becomes 13px.
     */
    private fun convertToPx(value : Int) : Int {

        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), ctx.resources.displayMetrics).toInt()

    }

    /**
     * Rebinds only the first row, since its top margin is the one part of binding that depends on
     * edit mode.
     */
    fun setEdit() {

        notifyItemChanged(0)

    }

    /**
     * Looks up the card's views once per holder so that binding can reuse them.
     */
    class ViewHolder(view : View) : BaseRecyclerViewAdapter.ViewHolder(view) {

        val cardView : MaterialCardView = view.findViewById(R.id.card_view)
        val codeText : TextView = view.findViewById(R.id.code)
        val nameText : TextView = view.findViewById(R.id.name)
        val unitPriceText : TextView = view.findViewById(R.id.unit_price)
        val quantityText : TextView = view.findViewById(R.id.quantity)
        val totalAmountText : TextView = view.findViewById(R.id.total_amount)

    }

}
