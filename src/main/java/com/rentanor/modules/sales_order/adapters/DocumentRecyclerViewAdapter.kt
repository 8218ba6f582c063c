/*
 * Shows customer headers, each followed by that customer's documents, in a two-column grid where
 * headers span the full width. getItemViewType reads each entry of datasetCopy to pick a layout,
 * onCreateViewHolder inflates it and onBindViewHolder fills it. Tapping a document loads its
 * customer from SQLite and opens ActivityDocument. The filter builds a list from the full dataset
 * and publishResults swaps it into datasetCopy, which is what the count, type and bind methods
 * read. ctx and activity are set only in onCreateViewHolder, so the click handlers depend on a
 * view having been created first.
 */
package com.rentanor.modules.sales_order.adapters

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager

import com.google.android.material.card.MaterialCardView
import com.rentanor.R
import com.rentanor.main.activities.BaseActivity
import com.rentanor.main.adapters.BaseRecyclerViewAdapter
import com.rentanor.main.fragments.BaseFragment
import com.rentanor.modules.sales_order.activities.ActivityDocument
import com.rentanor.modules.sales_order.fragments.FragmentDocumentList
import com.rentanor.profiles.Customer
import com.rentanor.profiles.DocumentDataItem

class DocumentRecyclerViewAdapter(
    private var fragment: BaseFragment,
    private val dataset: ArrayList<DocumentDataItem>
) : BaseRecyclerViewAdapter<DocumentDataItem>(dataset) {

    /**
     * Taken from the parent view in onCreateViewHolder and later used by the card click listener
     * to query SQLite and start the next activity.
     */
    private lateinit var ctx: Context
    private lateinit var activity: BaseActivity

    /**
     * Starts as the same list object as dataset, not a copy; filtering later points it at a new
     * result list, or back at dataset when the search is empty.
     */
    private var datasetCopy: ArrayList<DocumentDataItem> = dataset

    companion object {
        private val HEADER_VIEW_ID = R.layout.list_document_header
        private val ITEM_VIEW_ID = R.layout.list_invoice_item


        /** Reference to ViewHolder type **/
        const val TYPE_HEADER: Int = 0
        /**
         * Returned by getItemViewType and matched in both onCreateViewHolder and getSpanSize.
         */
        const val TYPE_ITEM: Int = 1
    }

    class HeaderViewHolder(view: View): BaseRecyclerViewAdapter.ViewHolder(view) {
        val customerNameText: TextView = view.findViewById(R.id.customer_name)
    }

    class ViewHolder(view: View): BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val documentNumber: TextView = view.findViewById(R.id.document_number)
        val documentDate: TextView = view.findViewById(R.id.document_date)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewAdapter.ViewHolder {
        ctx = parent.context
        // The cast throws ClassCastException if the parent's context is not a BaseActivity.
        activity = ctx as BaseActivity

        val viewHolder: BaseRecyclerViewAdapter.ViewHolder
        val inflater = LayoutInflater.from(ctx)

        // Any value other than the two type constants throws.
        when (viewType) {
            TYPE_HEADER -> {
                val view: View = inflater.inflate(HEADER_VIEW_ID, parent, false)
                viewHolder = HeaderViewHolder(view)
            }
            TYPE_ITEM -> {
                val view: View = inflater.inflate(ITEM_VIEW_ID, parent, false)
                viewHolder = ViewHolder(view)
            }
            else -> throw ClassCastException("Unknown viewType $viewType")
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, pos: Int) {
        if (holder is HeaderViewHolder) {
            // The cast holds because getItemViewType returned TYPE_HEADER for this same position,
            // so holder class and entry class match.
            val header = (datasetCopy[pos] as DocumentDataItem.DocumentHeader)
            holder.customerNameText.text = header.customerName
        } else if (holder is ViewHolder) {
            val document = (datasetCopy[pos] as DocumentDataItem.DocumentItem).document
            holder.documentNumber.text = document.number
            holder.documentDate.text = document.date

            // Each bind sets a new listener, replacing the one left from whatever entry the
            // recycled holder showed before.
            holder.cardView.setOnClickListener {
                // Single quotes in the code are doubled before it goes into the SQL literal, so a
                // code A'B is sent as 'A''B'.
                val dbResultList: ArrayList<HashMap<String, String>> = activity.handlerSQLite.getData(
                    "code = '${document.customer.code.replace("'", "''")}'", "customer")

                val customer = Customer()
                // first() throws NoSuchElementException when no customer row has this code.
                val populatedCustomer = customer.populateFromSQLite(activity.handlerSQLite, dbResultList.first())

                val intent = Intent(ctx, ActivityDocument::class.java)
                intent.putExtra("document", document)
                intent.putExtra("documentType", document.documentType)
                intent.putExtra("customer", populatedCustomer)

                activity.startActivity(intent)
            }
        }
    }

    /**
     * Counts the filtered list, so the grid shrinks while a search is active.
     */
    override fun getItemCount() = datasetCopy.size

    override fun getItemViewType(position: Int): Int {
        // The when has no else branch, which compiles only because these two types are the only
        // subtypes of DocumentDataItem.
        return when (datasetCopy[position]) {
            is DocumentDataItem.DocumentHeader -> TYPE_HEADER
            is DocumentDataItem.DocumentItem -> TYPE_ITEM
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                // A null query becomes the text "null", which is not empty and is searched for
                // like any other text.
                val searchString: String = charSequence.toString()
                // An empty search hands back the full dataset object itself.
                val filtered: ArrayList<DocumentDataItem> = if (searchString.isEmpty()) {
                    dataset
                } else {
                    val resultList: ArrayList<DocumentDataItem> = ArrayList()

                    for (row in dataset) {
                        // Matching is a case-insensitive substring test on the customer name for
                        // headers and on the document number for documents; for example, "inv"
                        // matches number "INV-7".
                        if ((row is DocumentDataItem.DocumentHeader && row.customerName.lowercase().contains(searchString.lowercase())
                                    || (row is DocumentDataItem.DocumentItem && row.document.number.lowercase().contains(searchString.lowercase())))
                        ) {

                            Log.d("Search", searchString)
                            // Add the header first
                            if (row is DocumentDataItem.DocumentItem) {
                                // When the dataset has any header, the matching document's
                                // customer header is added once, ahead of it. If headers exist but
                                // none carries that customer name, dataset.first throws
                                // NoSuchElementException.
                                if (dataset.find { it is DocumentDataItem.DocumentHeader } != null) {
                                    if (resultList.find { it is DocumentDataItem.DocumentHeader && it.customerName.equals(row.document.customer.name) } == null) {
                                        resultList.add(
                                            dataset.first {
                                                it is DocumentDataItem.DocumentHeader && it.customerName.equals(
                                                    row.document.customer.name
                                                )
                                            }
                                        )
                                    }
                                }
                                // Skips a document that was already added because its customer's
                                // header matched.
                                if (row !in resultList) resultList.add(row)
                            } else if (row is DocumentDataItem.DocumentHeader) {
                                resultList.add(row)
                                // A matching header brings every document of that customer with
                                // it, even those whose number does not match. A later matching
                                // document of the same customer is not added a second time.
                                resultList.addAll(dataset.filter { it is DocumentDataItem.DocumentItem && it.document.customer.name.equals(row.customerName) })
                            }
                        }
                    }

                    resultList
                }

                // Assigned to datasetCopy only in publishResults, on the UI thread, so the list the
                // binding methods read changes together with notifyDataSetChanged.
                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                // The cast holds because performFiltering always stores an ArrayList in values.
                datasetCopy = filterResults?.values as ArrayList<DocumentDataItem> // No need to create new array
                (fragment as FragmentDocumentList).setNoItem(itemCount == 0)
                // A full refresh is used because the whole backing list was replaced.
                notifyDataSetChanged()
            }
        }
    }

    fun getLayoutManager(ctx: Context): GridLayoutManager {
        // Two columns, so that headers can take the full width and documents sit side by side.
        val layoutManager = GridLayoutManager(ctx, 2)

        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (getItemViewType(position)) {
                    // A header takes both spans and each document takes one, so under every header
                    // documents are laid out two per row.
                    TYPE_HEADER -> 2
                    TYPE_ITEM -> 1
                    else -> -1
                }
            }
        }

        return layoutManager
    }
}
