/*
 * Shows Customer records as tappable cards in a RecyclerView and narrows them by a search text.
 * The full list passed in stays as dataset, while datasetCopy holds what is shown. getItemCount
 * and onBindViewHolder read only datasetCopy, and the Filter from getFilter swaps it in and
 * refreshes the list. onCreateViewHolder must run before any card is tapped, because it stores the
 * context and activity that the click listener uses to open ActivityCustomer.
 */
package com.rentanor.modules.customer.adapters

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
import com.rentanor.main.fragments.FragmentSearch
import com.rentanor.modules.customer.activities.ActivityCustomer
import com.rentanor.modules.customer.fragments.FragmentCustomer
import com.rentanor.profiles.Customer

/**
 * The fragment passed in decides two things: which empty-state call publishResults makes, and
 * whether a card tap returns the customer or opens it.
 */
class CustomerRecyclerViewAdapter(private val fragment: BaseFragment, private val dataset: ArrayList<Customer>): BaseRecyclerViewAdapter<Customer>(dataset) {
    /**
     * Looks up the five views of list_customer once per inflated row, so binding only sets text
     * and the listener.
     */
    class ViewHolder(view: View): BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val codeText: TextView = view.findViewById(R.id.code)
        val nameText: TextView = view.findViewById(R.id.name)
        val contactText: TextView = view.findViewById(R.id.contact)
        val addressText: TextView = view.findViewById(R.id.address)
    }

    companion object {
        private val VIEW_ID = R.layout.list_customer
    }

    /**
     * Starts as the same list object as dataset, so every customer shows before any filtering.
     * Filtering later replaces this reference with a new list or with dataset itself, and never
     * edits dataset.
     */
    private var datasetCopy: ArrayList<Customer> = dataset
    private lateinit var activity: BaseActivity
    private lateinit var ctx: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomerRecyclerViewAdapter.ViewHolder {
        // Stored because the click listener needs a Context for the Intent. The cast throws if the
        // RecyclerView is not hosted in a BaseActivity.
        ctx = parent.context
        activity = ctx as BaseActivity

        val view = LayoutInflater.from(ctx).inflate(VIEW_ID, parent, false)
        return ViewHolder(view)
    }

    /**
     * Counts the filtered list, so RecyclerView positions index into datasetCopy rather than
     * dataset.
     */
    override fun getItemCount(): Int {
        return datasetCopy.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val search: String = constraint.toString()

                // An empty search restores the full list. Otherwise a row is kept when its name or
                // code contains the search text, ignoring case, so "ab" keeps a customer named
                // "Abc Ltd" or coded "XAB1".
                val filtered = if (search.isEmpty()) dataset else {
                    val resultList = ArrayList<Customer>()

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
                // The list is swapped before setNoItem is called because itemCount reads
                // datasetCopy, so the empty flag reflects the new result.
                datasetCopy = results?.values as java.util.ArrayList<Customer>
                if (fragment is FragmentCustomer)
                    fragment.setNoItem(itemCount == 0)
                else if (fragment is FragmentSearch<*>)
                    fragment.setNoItem(itemCount == 0)
                // The whole list is refreshed because the filtered rows can differ at any
                // position.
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
        // A blank contact or address shows "-" instead of an empty line.
        holder.contactText.text = value.contact.ifEmpty { "-" }
        holder.addressText.text = value.address.ifEmpty { "-" }

        holder.cardView.setOnClickListener {
            // On a search screen the tap hands the customer to the fragment's callback instead of
            // opening it.
            if (fragment is FragmentSearch<*>)
                (fragment as FragmentSearch<Customer>).callback.invoke(value)
            else {
                val intentCustomer = Intent(ctx, ActivityCustomer::class.java)
                // The whole Customer travels under the key "customer" for ActivityCustomer to
                // read.
                intentCustomer.putExtra("customer", value)
                activity.startActivity(intentCustomer)
            }
        }
    }
}
