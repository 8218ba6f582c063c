/*
 * Shows route planning rows in a RecyclerView, each with a customer code, name and day parting
 * header, and opens the customer screen when a row is tapped. The full list is kept in dataset,
 * while datasetCopy holds the rows actually displayed. getItemCount and binding read only
 * datasetCopy. The Filter narrows dataset by customer name into datasetCopy, then tells the owning
 * FragmentRoute whether the result is empty and refreshes the list.
 */
package com.rentanor.modules.route.adapters

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import com.rentanor.R
import com.rentanor.main.activities.BaseActivity
import com.rentanor.main.adapters.BaseRecyclerViewAdapter
import com.rentanor.main.fragments.BaseFragment
import com.rentanor.modules.customer.activities.ActivityCustomer
import com.rentanor.modules.route.fragments.FragmentRoute
import com.rentanor.profiles.RoutePlanning
import java.util.Locale

class RoutePlanningRecyclerViewAdapter(fragment: BaseFragment, dataset: ArrayList<RoutePlanning> = ArrayList()) : BaseRecyclerViewAdapter<RoutePlanning>(dataset) {

    companion object {
        private val VIEW_ID = R.layout.list_route_planning
    }

    private lateinit var ctx: Context
    private lateinit var activity: BaseActivity

    var fragment: BaseFragment =  fragment
    var dataset: ArrayList<RoutePlanning> = dataset
    /**
     * Starts as the same list object as dataset, not a copy, and is replaced only when filter
     * results are published.
     */
    private var datasetCopy: ArrayList<RoutePlanning> = dataset

    class ViewHolder(itemView: View) : BaseRecyclerViewAdapter.ViewHolder(itemView) {
        val codeText: TextView = itemView.findViewById(R.id.code)
        val nameText: TextView = itemView.findViewById(R.id.name)
        val dayPartingText: TextView = itemView.findViewById(R.id.day_parting)
        val cardView: MaterialCardView = itemView.findViewById(R.id.card_view)
    }

    /**
     * Captures the context here for later click handling; the parent's context must be a
     * BaseActivity or the cast throws.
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

    /**
     * Counts only the filtered rows, so the list shrinks while a search is active.
     */
    override fun getItemCount(): Int {
        return datasetCopy.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * A row matches when the search appears anywhere in the customer name, ignoring case,
             * so "an" keeps both "Anna" and "Johan". An empty search returns the full dataset list
             * itself.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val search = constraint.toString()
                val filtered = if (search.isEmpty()) {
                    dataset
                } else {
                    val resultList = ArrayList<RoutePlanning>()
                    for (row in dataset) {
                        if (row.customer.name.lowercase().contains(search.lowercase())) {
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
             * Runs on the main thread after filtering and casts the fragment to FragmentRoute to
             * toggle its empty state.
             */
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                datasetCopy = results?.values as ArrayList<RoutePlanning>
                (fragment as FragmentRoute).setNoItem(itemCount == 0)
                notifyDataSetChanged()
            }
        }
    }

    private fun bindViewHolder(holder: ViewHolder, position: Int) {
        val routePlanning = datasetCopy[position]
        holder.codeText.text = routePlanning.customer.code
        holder.nameText.text = routePlanning.customer.name
        // Turns the day parting name into sentence case, so MORNING becomes Morning.
        holder.dayPartingText.text = routePlanning.currentDayParting.name.lowercase().replaceFirstChar { it.uppercase() }
        // The day parting header is shown only where it changes from the previous row
        if (position == 0) {
            holder.dayPartingText.visibility = View.VISIBLE
        } else {
            // Headers group rows correctly only when rows are ordered by day parting; for MORNING,
            // MORNING, AFTERNOON, the header shows at positions 0 and 2.
            val previousRoutePlanning = datasetCopy[position - 1]
            holder.dayPartingText.visibility = if (routePlanning.currentDayParting != previousRoutePlanning.currentDayParting) View.VISIBLE else View.GONE
        }

        // Passes the bound row's customer under the "customer" extra and starts ActivityCustomer
        // from the activity captured in onCreateViewHolder.
        holder.cardView.setOnClickListener {
            val intent = Intent(ctx, ActivityCustomer::class.java)
            intent.putExtra("customer", routePlanning.customer)
            activity.startActivity(intent)
        }
    }

}
