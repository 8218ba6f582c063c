/*
 * Lists vendors as cards for a search screen and narrows them by a text match on vendor name or
 * vendor code. As in the stock item list, the full list stays in dataset and the displayed subset
 * in datasetCopy, which the filter replaces on publish. The host fragment is typed as
 * BaseFragment, but both the filter result and a tap cast it to FragmentSearch. Those casts drive
 * the empty-state view and hand the tapped vendor to the fragment's callback.
 */
package com.rentanor.modules.stock_adj.adapters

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
import com.rentanor.profiles.Vendor

class VendorRecyclerViewAdapterAdj(
    private val fragment: BaseFragment,
    private val dataset: ArrayList<Vendor>
): BaseRecyclerViewAdapter<Vendor>(dataset) {
    companion object {
        /**
         * Reuses the customer row layout, whose code, name, contact and address fields also fit
         * vendors.
         */
        private val VIEW_ID = R.layout.list_customer
    }
    private lateinit var activity: BaseActivity
    private lateinit var ctx: Context
    /**
     * This is the same list object as dataset until a filter result is published.
     */
    private var datasetCopy: ArrayList<Vendor> = dataset

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        this.ctx = parent.context
        this.activity = this.ctx as BaseActivity

        val view = LayoutInflater.from(this.ctx).inflate(VIEW_ID, parent, false)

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
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                // A null constraint becomes the text "null", so only an empty one restores every
                // vendor.
                val search = constraint.toString()

                val filtered = if (search.isEmpty()) {
                    dataset
                } else {
                    val resultList = ArrayList<Vendor>()
                    for (row in dataset) {
                        // A row matches when the search text appears in either the name or the
                        // code, ignoring case; "ac" matches the code "AC-01" or the name
                        // "Pacific". lowercase() uses the root locale.
                        val condition = (
                                row.vendor_name.lowercase().contains(search.lowercase())
                                        ||
                                        row.vendor_code.lowercase().contains(search.lowercase())
                                )

                        if (condition) {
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
                // The new displayed list drives the fragment's empty-state flag before the redraw.
                datasetCopy = results?.values as ArrayList<Vendor>

                (fragment as FragmentSearch<*>).setNoItem(itemCount == 0)

                notifyDataSetChanged()
            }

        }
    }

    private fun bindViewHolder(holder: ViewHolder, position: Int) {
        val vendor = datasetCopy[position]

        holder.codeText.text = vendor.vendor_code
        holder.nameText.text = vendor.vendor_name
        // Only an empty string is replaced by "-"; a value of spaces shows as is.
        holder.contactText.text = vendor.mobile_phone.ifEmpty { "-" }
        holder.addressText.text = vendor.address.ifEmpty { "-" }
        // The chosen vendor is passed to the search fragment's callback, which decides what
        // selecting it does.
        holder.cardView.setOnClickListener {
            (fragment as FragmentSearch<Vendor>).callback(vendor)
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
