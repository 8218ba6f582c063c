/*
 * Lists vendors as cards for a search screen, filters them on name or code, and hands the tapped
 * vendor back to the hosting fragment. The constructor list stays the full set, while datasetCopy
 * holds what is shown; the filter swaps datasetCopy before redrawing. The fragment is typed as
 * BaseFragment but is cast to FragmentSearch when results are published and on tap, so it has to
 * be one. Rows reuse the customer list card layout.
 */
package com.rentanor.modules.stock_trf.adapters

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

class VendorRecyclerViewAdapterTrf(
    private val fragment: BaseFragment,
    private val dataset: ArrayList<Vendor>
) :
    BaseRecyclerViewAdapter<Vendor>(dataset) {

    /**
     * Captured in onCreateViewHolder from the parent view and used to inflate rows.
     */
    private lateinit var ctx: Context
    private lateinit var activity: BaseActivity

    /**
     * The same list object as dataset until a filter publishes a different one; getItemCount and
     * binding read only this.
     */
    private var datasetCopy = dataset

    class ViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val codeText: TextView = view.findViewById(R.id.code)
        val nameText: TextView = view.findViewById(R.id.name)
        val contactText: TextView = view.findViewById(R.id.contact)
        val addressText: TextView = view.findViewById(R.id.address)
    }

    companion object {
        private val VIEW_ID = R.layout.list_customer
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

    override fun getItemCount(): Int {
        return datasetCopy.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Keeps a vendor when the query appears, ignoring case, in either its name or its
             * code, so "ac" matches code "AC01" or name "Pacific". An empty query gives back the
             * full dataset.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val search = constraint.toString()
                val filtered = if (search.isEmpty()) {
                    dataset
                } else {
                    val resultList = ArrayList<Vendor>()
                    for (row in dataset) {
                        if (row
                                .vendor_name
                                .lowercase()
                                .contains(search.lowercase()) ||
                            row
                                .vendor_code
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
             * datasetCopy is replaced before setNoItem, so itemCount reports the new match count.
             */
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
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

        val mobilePhone = vendor.mobile_phone

        // An empty phone or address shows "-", so the card has no blank field.
        holder.contactText.text = if (mobilePhone.isEmpty()) "-" else mobilePhone

        val address = vendor.address
        holder.addressText.text = if (address.isEmpty()) "-" else address

        // A tap passes this row's vendor straight to the fragment's callback; the adapter does
        // nothing further with the selection.
        holder.cardView.setOnClickListener {
            (fragment as FragmentSearch<Vendor>).callback(vendor)
        }
    }
}
