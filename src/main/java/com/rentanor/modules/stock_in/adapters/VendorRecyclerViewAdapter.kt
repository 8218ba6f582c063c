/*
 * Lists vendors as cards on a search screen, filters them by name or code, and passes the tapped
 * vendor back to the owning fragment. The full list stays in dataset, while datasetCopy holds the
 * last published filter result and drives both the count and the binding. The constructor accepts
 * any BaseFragment, but publishing results and handling taps cast it to FragmentSearch. So at run
 * time the owner must be a FragmentSearch, or those casts throw ClassCastException.
 */
package com.rentanor.modules.stock_in.adapters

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

class VendorRecyclerViewAdapter(private val fragment: BaseFragment, private val dataset: ArrayList<Vendor>) : BaseRecyclerViewAdapter<Vendor>(dataset) {
    companion object {
        private const val VIEW_ID = R.layout.list_customer
    }

    /**
     * Same list object as dataset until a filter result replaces it.
     */
    private var datasetCopy: ArrayList<Vendor> = dataset
    private lateinit var ctx: Context
    private lateinit var activity: BaseActivity

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        ctx = parent.context
        activity = ctx as BaseActivity

        val view = LayoutInflater.from(ctx)
            .inflate(VIEW_ID, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        bindViewHolder(holder as ViewHolder, position)
    }

    override fun getItemCount(): Int {
        // Counts the filtered list, so every position given to bindViewHolder indexes datasetCopy.
        return datasetCopy.size
    }

    override fun getFilter(): Filter {
        return object: Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val search = constraint.toString()

                // An empty query returns the full list; otherwise a vendor matches when the
                // lower-cased query is a substring of its name or its code, so "ac" finds code
                // "AC01" as well as name "Pacific Supplies".
                val filtered = if (search.isEmpty()) {
                    dataset
                } else {
                    val resultList = ArrayList<Vendor>()

                    for (row in dataset) {
                        if((row.vendor_name.lowercase()).contains(search.lowercase()) || (row.vendor_code.lowercase()).contains(search.lowercase())) {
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
                // The filtered list is stored before itemCount is read, so the fragment's empty
                // state reflects the new result before the list is redrawn.
                datasetCopy = results?.values as ArrayList<Vendor>
                (fragment as FragmentSearch<*>).setNoItem(itemCount == 0)
                notifyDataSetChanged()
            }

        }
    }

    private fun bindViewHolder(holder: ViewHolder, position: Int) {
        val element = datasetCopy[position]

        holder.codeText.text = element.vendor_code
        holder.nameText.text = element.vendor_name

        val contactText = element.mobile_phone
        // A blank phone number or address is shown as a dash, so the field is never left empty.
        holder.contactText.text = if(contactText.isEmpty()) "-" else contactText

        val addressText = element.address
        holder.addressText.text = if(addressText.isEmpty()) "-" else addressText

        // Tapping a card hands the vendor to the FragmentSearch callback; the unchecked cast
        // relies on the owning fragment's type argument being Vendor.
        holder.cardView.setOnClickListener { (fragment as FragmentSearch<Vendor>).callback(element) }
    }

    class ViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val codeText: TextView = view.findViewById(R.id.code)
        val nameText: TextView = view.findViewById(R.id.name)
        val contactText: TextView = view.findViewById(R.id.contact)
        val addressText: TextView = view.findViewById(R.id.address)
    }
}
