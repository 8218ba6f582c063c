/*
 * Lists vendors as cards on a search screen, filtered by vendor name or code, and hands a tapped
 * vendor back to the caller. It keeps the full dataset and a shown datasetCopy, which the filter
 * replaces before redrawing. The fragment passed in must be a FragmentSearch, because both the
 * empty-result report and the tap callback cast to it.
 */
package com.rentanor.modules.stock_out.adapters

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

/**
 * The fragment is declared as BaseFragment, but publishResults and the click listener both cast it
 * to FragmentSearch.
 */
class VendorRecyclerViewAdapterOut(private val fragment: BaseFragment, private val dataset: ArrayList<Vendor>) : BaseRecyclerViewAdapter<Vendor> (dataset) {
    companion object {
        private val VIEW_ID = R.layout.list_customer
    }

    private lateinit var ctx: Context
    private lateinit var activity: BaseActivity
    /**
     * This begins as the full dataset and is replaced by each filter result, and item count and
     * bound positions refer to it.
     */
    private var datasetCopy = dataset

    override fun getItemCount(): Int {
        return datasetCopy.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        ctx = parent.context
        // ctx and activity are assigned here, before any binding happens.
        activity = ctx as BaseActivity
        val view = LayoutInflater
            .from(ctx)
            .inflate(VIEW_ID, parent, false )

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        // Only this adapter's ViewHolder is created, so the downcast matches.
        bindViewHolder(holder as VendorRecyclerViewAdapterOut.ViewHolder, position)
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val searchString = charSequence.toString()
                val filtered = if (searchString.isEmpty()) {
                    dataset
                }
                else {
                    val resultList: ArrayList<Vendor> = arrayListOf()

                    for (row in dataset) {
                        // A vendor matches if its name or its code contains the query, ignoring
                        // case, so "st" matches code "ST-02" or name "Steelworks".
                        if (row.vendor_name.lowercase().contains(searchString.lowercase()) || row.vendor_code.lowercase().contains(searchString.lowercase())) {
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
                // The new list replaces the shown one before itemCount is read, so the fragment's
                // empty state matches the results.
                datasetCopy = filterResults?.values as ArrayList<Vendor>
                (fragment as FragmentSearch<*>).setNoItem(itemCount == 0)
                notifyDataSetChanged()
            }

        }
    }

    private fun bindViewHolder(holder: VendorRecyclerViewAdapterOut.ViewHolder, position: Int) {
        val item = datasetCopy[position]

        holder.codeText.text = item.vendor_code
        holder.nameText.text = item.vendor_name

        // An empty phone number or address is shown as "-" rather than as a blank field.
        holder.contactText.text = item.mobile_phone.ifEmpty { "-" }
        holder.addressText.text = item.address.ifEmpty { "-" }

        // Tapping a card passes the bound Vendor to the search fragment's callback, which decides
        // what happens next.
        holder.cardView.setOnClickListener {
            (fragment as FragmentSearch<Vendor>).callback.invoke(item)
        }
    }

    /**
     * Looks up the card and its four text views once per inflated row, so binding only sets text
     * and listeners.
     */
    class ViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)

        val codeText: TextView = view.findViewById(R.id.code)
        val nameText: TextView = view.findViewById(R.id.name)

        val contactText: TextView = view.findViewById(R.id.contact)
        val addressText: TextView = view.findViewById(R.id.address)
    }
}
