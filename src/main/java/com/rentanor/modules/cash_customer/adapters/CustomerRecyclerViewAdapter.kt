/*
 * Shows Customer records as cards in a RecyclerView and narrows the list with a text filter. The
 * constructor's dataset stays the full list, while datasetCopy is what getItemCount and
 * bindViewHolder read. The Filter builds a subset from dataset in performFiltering. publishResults
 * swaps that subset into datasetCopy, tells the owning fragment whether the list is now empty, and
 * redraws. Tapping a card either hands the customer to a search fragment's callback or opens
 * ActivityCustomer with it.
 */
package com.rentanor.modules.cash_customer.adapters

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
import com.rentanor.modules.cash_customer.activities.ActivityCustomer
import com.rentanor.modules.cash_customer.fragments.FragmentCustomer
import com.rentanor.profiles.Customer

class CustomerRecyclerViewAdapter(private val fragment: BaseFragment, private val dataset: ArrayList<Customer>) : BaseRecyclerViewAdapter<Customer>(dataset){
    /**
     * ctx and activity are assigned only in onCreateViewHolder, which RecyclerView calls before
     * any binding, so the click handlers set in bindViewHolder can read them.
     */
    private lateinit var ctx: Context
    private lateinit var activity: BaseActivity
    /**
     * Starts as the same list object as dataset, so every customer is shown until a filter result
     * replaces it.
     */
    private var datasetCopy = dataset


    companion object {
        private val VIEW_ID = R.layout.list_customer
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        ctx = parent.context
        // The cast requires the RecyclerView's context to be a BaseActivity, otherwise a
        // ClassCastException is thrown here.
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
            // An empty search returns the dataset list itself. Otherwise matching is a
            // case-insensitive substring test on name or code, e.g. search "ab" keeps a customer
            // whose code is "XAB1".
            val filtered = if(search.isEmpty()) dataset else {
                val resultList = arrayListOf<Customer>()
                for(row in dataset) {
                    val match = row.name.lowercase().contains(search.lowercase()) || row.code.lowercase().contains(search.lowercase())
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
            // results.values is the ArrayList built in performFiltering, so after this assignment
            // itemCount reports the filtered size.
            datasetCopy = results?.values as ArrayList<Customer>
            // Only these two fragment types get the empty-state flag.
            when(fragment) {
                is FragmentCustomer -> fragment.setNoItem(itemCount == 0)
                is FragmentSearch<*> -> fragment.setNoItem(itemCount == 0)
            }
            notifyDataSetChanged()
        }
    }

    private fun bindViewHolder(holder: ViewHolder, position: Int) {
        val customer = datasetCopy[position]
        with(holder) {
            codeText.text = customer.code
            nameText.text = customer.name
            // An empty address is shown as "-" rather than left blank.
            addressText.text = customer.address.ifEmpty { "-" }
            contactText.visibility = View.GONE
            // Setting the listener on every bind replaces the one a recycled holder had, so a tap
            // acts on the customer now shown.
            cardView.setOnClickListener {
                // In a search fragment the tap returns the customer to its callback. Elsewhere it
                // opens the detail screen with the customer under the "customer" extra.
                when(fragment) {
                    is FragmentSearch<*> -> (fragment as FragmentSearch<Customer>).callback(customer)
                    else -> {
                        val intent = Intent(ctx, ActivityCustomer::class.java)
                        intent.putExtra("customer", customer)
                        activity.startActivity(intent)
                    }
                }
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
