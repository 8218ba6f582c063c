/*
 * Shows Site records as cards in a RecyclerView and narrows them with a case-insensitive match on
 * the site name. The full list passed in stays in dataset, while datasetCopy holds what is
 * displayed and counted. The Filter computes a subset in performFiltering, and publishResults
 * swaps it in and redraws the list. Cards respond to taps only when the owning fragment is a
 * FragmentSearch, which then receives the chosen site through its callback.
 */
package com.rentanor.modules.cash_customer.adapters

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
import com.rentanor.profiles.Site

class SiteRecyclerViewAdapter(private val fragment: BaseFragment, private val dataset: ArrayList<Site>) : BaseRecyclerViewAdapter<Site>(dataset){
    private lateinit var ctx: Context
    private lateinit var activity: BaseActivity
    /**
     * Starts as the same list object as dataset, so all sites show until a filter result replaces
     * it.
     */
    private var datasetCopy = dataset


    companion object {
        private val VIEW_ID = R.layout.list_site
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        ctx = parent.context
        // The cast requires the RecyclerView's context to be a BaseActivity, otherwise a
        // ClassCastException is thrown.
        activity = ctx as BaseActivity
        val view = LayoutInflater.from(ctx).inflate(VIEW_ID, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        bindViewHolder(holder as ViewHolder, position)
    }

    override fun getItemCount() = datasetCopy.size

    override fun getFilter() = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults? {
            val search = constraint.toString()
            // An empty search returns the full dataset list itself. Otherwise only the name is
            // tested, e.g. search "north" keeps a site named "North Yard".
            val filtered = if(search.isEmpty()) dataset else {
                val resultList = arrayListOf<Site>()
                for(row in dataset) {
                    val match = row.name.lowercase().contains(search.lowercase())
                    when(match){
                        true -> {
                            Log.d("Search", search)
                            resultList.add(row)
                        }
                        else -> {}
                    }
                }
                resultList
            }

            val filterResults = FilterResults()
            filterResults.values = filtered
            return filterResults
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // Unlike the customer list, no empty-state flag is sent to the fragment here. The only
            // effect is the swap and the redraw.
            datasetCopy = results?.values as ArrayList<Site>
            notifyDataSetChanged()
        }
    }

    private fun bindViewHolder(holder: ViewHolder, position: Int) {
        val site = datasetCopy[position]
        with(holder) {
            codeText.text = site.code
            nameText.text = site.name
            contactText.text = site.contact
            addressText.text = site.address
            // The fragment is fixed for the adapter's life, so either every card gets a listener
            // or none does. Rebinding a recycled holder replaces its listener with one for the
            // site now shown.
            when(fragment){
                is FragmentSearch<*> -> holder.cardView.setOnClickListener{
                    (fragment as FragmentSearch<Site>).callback(site)
                }
                else -> {}
            }
        }
    }

    class ViewHolder(view: View): BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val codeText: TextView = view.findViewById(R.id.code)
        val nameText: TextView = view.findViewById(R.id.name)
        val contactText: TextView = view.findViewById(R.id.contact)
        val addressText: TextView = view.findViewById(R.id.address)
    }
}
