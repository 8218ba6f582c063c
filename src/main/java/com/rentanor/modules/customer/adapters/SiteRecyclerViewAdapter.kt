/*
 * Shows Site records as cards and narrows them by a search text, in the same way as the customer
 * list. dataset keeps the full list, while datasetCopy holds what is shown and is what
 * getItemCount and onBindViewHolder read. The Filter from getFilter builds the matching list off
 * the main thread, then publishResults swaps it in, reports emptiness to the hosting fragment and
 * refreshes. A site card reacts to taps only inside a FragmentSearch, where it passes the site to
 * that fragment's callback.
 */
package com.rentanor.modules.customer.adapters

import android.content.Context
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
import com.rentanor.main.fragments.FragmentSearch
import com.rentanor.modules.customer.fragments.FragmentCustomerSites
import com.rentanor.profiles.Site

/**
 * The fragment passed in picks both the empty-state call after filtering and whether cards respond
 * to taps.
 */
class SiteRecyclerViewAdapter(private val fragment: BaseFragment, private val dataset: ArrayList<Site>): BaseRecyclerViewAdapter<Site>(dataset) {
    class ViewHolder(view: View): BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val codeText: TextView = view.findViewById(R.id.code)
        val nameText: TextView = view.findViewById(R.id.name)
        val contactText: TextView = view.findViewById(R.id.contact)
        val addressText: TextView = view.findViewById(R.id.address)
    }

    companion object {
        private val VIEW_ID = R.layout.list_site
    }

    /**
     * Shares the dataset object until the first filter result replaces this reference; dataset
     * itself is never modified here.
     */
    private var datasetCopy: ArrayList<Site> = dataset
    private lateinit var activity: BaseActivity
    private lateinit var ctx: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SiteRecyclerViewAdapter.ViewHolder {
        // The cast requires the RecyclerView to be hosted in a BaseActivity and throws otherwise.
        ctx = parent.context
        activity = ctx as BaseActivity

        val view = LayoutInflater.from(ctx).inflate(VIEW_ID, parent, false)
        return ViewHolder(view)
    }

    /**
     * Positions passed to onBindViewHolder come from this filtered count.
     */
    override fun getItemCount(): Int {
        return datasetCopy.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val search: String = constraint.toString()

                // An empty search shows every site again. Otherwise name or code must contain the
                // text, ignoring case, so "north" keeps a site named "North Yard".
                val filtered = if (search.isEmpty()) dataset else {
                    val resultList = ArrayList<Site>()

                    for (row in dataset)
                        if (row.name.lowercase().contains(search.lowercase()) || row.code.lowercase().contains(search.lowercase())) {
                            Log.d("Search", search)
                            resultList.add(row)
                        }
                    resultList
                }

                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Assigned before itemCount is read below, so the empty check sees the new
                // filtered size.
                datasetCopy = results?.values as java.util.ArrayList<Site>
                if (fragment is FragmentCustomerSites)
                    fragment.setNoItem(itemCount == 0)
                else if (fragment is FragmentSearch<*>)
                    fragment.setNoItem(itemCount == 0)
                notifyDataSetChanged()
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(viewHolder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        var holder = viewHolder as ViewHolder
        val value = datasetCopy[position]

        holder.codeText.text = value.code
        holder.nameText.text = value.name
        // Contact and address are shown as they are, so empty values leave blank lines, unlike the
        // dash used for customers.
        holder.contactText.text = value.contact
        holder.addressText.text = value.address

        // Sites are only selectable when picked from a search screen
        if (fragment is FragmentSearch<*>)
            // The fragment never changes for this adapter, so either every bound card gets this
            // listener or none does.
            holder.cardView.setOnClickListener {
                (fragment as FragmentSearch<Site>).callback.invoke(value)
            }
    }
}
