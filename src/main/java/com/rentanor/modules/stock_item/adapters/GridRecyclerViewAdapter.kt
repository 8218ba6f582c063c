/*
 * Shows a list of strings as cards in a grid and narrows it with a case-insensitive substring
 * search. The list passed to the constructor stays whole, while datasetCopy holds the rows
 * currently shown. getItemCount and binding read datasetCopy, and the filter replaces it.
 * onCreateViewHolder sets ctx, which binding needs for colours, so it has to run before any bind.
 */
package com.rentanor.modules.stock_item.adapters

import android.content.Context
import android.graphics.Typeface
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

import java.util.Locale

/**
 * Custom recycler view adapter to display grid list items
 */

class GridRecyclerViewAdapter(private val dataset: ArrayList<String> = arrayListOf<String>()) : BaseRecyclerViewAdapter<String>(dataset) {

    /**
     * Set from the parent's context in each onCreateViewHolder call. The cast throws
     * ClassCastException unless the RecyclerView is hosted in a BaseActivity.
     */
    private lateinit var activity: BaseActivity
    private lateinit var ctx: Context

    /**
     * Starts as the same list object as dataset, so the full list is shown until a filter
     * publishes a result.
     */
    private var datasetCopy = dataset

    companion object {
        private const val VIEW_ID = R.layout.list_text
    }

    class ViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val textView: TextView = view.findViewById(R.id.text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        ctx = parent.context
        activity = ctx as BaseActivity
        val itemView = LayoutInflater.from(ctx)
            .inflate(VIEW_ID, parent, false)

        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        bindViewHolder(holder as ViewHolder, position)
    }

    override fun getItemCount(): Int {
        // Counts the shown rows, not the full list, so the grid shrinks to the filter result.
        return datasetCopy.size
    }

    override fun getFilter(): Filter? {
        return object : Filter() {
            // Performs filtering operation with the search query
            override fun performFiltering(constraint: CharSequence?): FilterResults? {
                val search = constraint.toString()
                val resultList: ArrayList<String>
                // An empty query returns the full dataset object itself rather than a copy.
                resultList = if (search.isEmpty()) {
                    dataset
                } else {
                    val tempList = ArrayList<String>()
                    for (row in dataset) {
                        // Both sides are lowercased with Locale.ROOT so matching does not depend
                        // on the device language. For example, the query "Box" matches "box" and
                        // "BOXES".
                        val matches = row.lowercase(Locale.ROOT).contains(search.lowercase(
                            Locale.ROOT
                        ))
                        if (matches) {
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

            // Publish the results to the main thread, updating the recycler view with filtered results
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Swaps in the filtered list and then redraws every row, because the matching
                // positions can change arbitrarily.
                datasetCopy = results?.values as ArrayList<String>
                notifyDataSetChanged()
            }
        }
    }

    // Function to bind view holder items
    private fun bindViewHolder(holder: ViewHolder, position: Int) {
        val itemLabel = datasetCopy[position]
        holder.textView.text = itemLabel

        // Set header styles
        when (position) {
            // The first two positions of the shown list get bold text and the background colour as
            // header styling.
            0, 1 -> {
                holder.textView.typeface = Typeface.DEFAULT_BOLD
                holder.cardView.setBackgroundColor(ContextCompat.getColor(ctx, R.color.background))
            }
        }
    }
}
