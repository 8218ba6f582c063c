/*
 * Shows documents grouped under customer headers in a grid whose layout manager, from
 * getLayoutManager, gives each header the full width and each document card one of two columns.
 * Rows are read from datasetCopy, which starts as the full dataset and is replaced by whatever the
 * filter publishes. The view type, the binding and the span size are all derived from the row's
 * subtype at a position. Filtering builds a new list in performFiltering, then publishResults
 * swaps it in, tells the owning fragment whether it is empty and refreshes every row.
 */
package com.rentanor.modules.cash_bill.adapters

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
import com.rentanor.modules.cash_bill.activities.ActivityDocument
import com.rentanor.modules.cash_bill.fragments.FragmentDocumentList
import com.rentanor.profiles.Document
import com.rentanor.profiles.DocumentDataItem

class DocumentRecyclerViewAdapter(
    private val fragment: BaseFragment,
    private val dataset: ArrayList<DocumentDataItem>
) : BaseRecyclerViewAdapter<DocumentDataItem>(dataset) {
    /**
     * The rows actually shown. getItemCount, getItemViewType and onBindViewHolder read only this,
     * never dataset, so filtering just swaps this reference.
     */
    private lateinit var datasetCopy: ArrayList<DocumentDataItem>
    /**
     * Set by onCreateViewHolder from the parent's context, which RecyclerView calls before binding
     * any holder whose click listener uses it.
     */
    private lateinit var ctx: Context
    private lateinit var activity: BaseActivity

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1

        private val HEADER_VIEW_ID = R.layout.list_document_header
        private val ITEM_VIEW_ID = R.layout.list_invoice_item
    }

    init {
        // Holds the same list object as dataset, not a copy, so until a filter publishes, changes
        // to dataset show directly.
        datasetCopy = dataset
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewAdapter.ViewHolder {
        ctx = parent.context
        // The parent's context must be a BaseActivity, or this cast throws ClassCastException.
        activity = ctx as BaseActivity

        val view: View
        // viewType comes from getItemViewType, so normally only the two constants arrive here.
        val viewHolder: BaseRecyclerViewAdapter.ViewHolder = when (viewType) {
            TYPE_HEADER -> {
                view = LayoutInflater.from(ctx).inflate(HEADER_VIEW_ID, parent, false)
                HeaderViewHolder(view)
            }

            TYPE_ITEM -> {
                view = LayoutInflater.from(ctx).inflate(ITEM_VIEW_ID, parent, false)
                ViewHolder(view)
            }

            else -> throw ClassCastException("Unknown viewType $viewType")
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            // Safe to cast because a HeaderViewHolder is only created for TYPE_HEADER, which only
            // a DocumentHeader row yields.
            val item = datasetCopy[position] as DocumentDataItem.DocumentHeader
            holder.customerNameText.text = item.customerName
        } else if (holder is ViewHolder) {
            val item = datasetCopy[position] as DocumentDataItem.DocumentItem
            val document = item.document
            holder.documentNumber.text = document.number
            holder.documentDate.text = document.date
            // The listener is reset on every bind, so a recycled card opens the document now bound
            // to it, not its previous one.
            holder.cardView.setOnClickListener {
                val intent = Intent(ctx, ActivityDocument::class.java)
                // Putting the document itself as an extra requires it to be Parcelable or
                // Serializable. Both values are keyed by plain strings that the reader must match
                // exactly.
                intent.putExtra("document", document)
                intent.putExtra("documentType", document.documentType)
                activity.startActivity(intent)
            }
        }
    }

    override fun getItemCount(): Int {
        return datasetCopy.size
    }

    override fun getItemViewType(position: Int): Int {
        return when (datasetCopy[position]) {
            is DocumentDataItem.DocumentHeader -> TYPE_HEADER
            is DocumentDataItem.DocumentItem -> TYPE_ITEM
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val charString = constraint.toString()
                // Builds the new list on the filter thread; the shown list is replaced only in
                // publishResults. An empty query points back at the full dataset itself, not a copy.
                val filtered = if (charString.isEmpty()) {
                    dataset
                } else {
                    val filteredList = ArrayList<DocumentDataItem>()
                    for (row in dataset) {
                        // Matching is a case-insensitive substring test: headers by customer name,
                        // documents by number. Example: given rows [header "Acme", doc "A-10" of
                        // Acme, doc "B-20" of Acme], the query "b-2" yields [header Acme, B-20],
                        // while "acme" yields the header plus both documents.
                        val matches = when (row) {
                            is DocumentDataItem.DocumentHeader -> row.customerName.lowercase()
                                .contains(charString.lowercase())
                            is DocumentDataItem.DocumentItem -> row.document.number.lowercase()
                                .contains(charString.lowercase())
                        }
                        if (matches) {
                            // Logs the query once for each matching row.
                            Log.d("Search", charString)
                            if (row is DocumentDataItem.DocumentItem) {
                                // A matching document is shown under its customer's header
                                if (dataset.find { item -> item is DocumentDataItem.DocumentHeader } != null) {
                                    val header = filteredList.find { item ->
                                        item is DocumentDataItem.DocumentHeader && item.customerName == row.document.customer.name
                                    }
                                    if (header == null) {
                                        filteredList.add(dataset.first { item ->
                                            item is DocumentDataItem.DocumentHeader && item.customerName == row.document.customer.name
                                        })
                                    }
                                }
                                // Skipped when its header's match already listed it
                                if (row !in filteredList) filteredList.add(row)
                            } else if (row is DocumentDataItem.DocumentHeader) {
                                filteredList.add(row)
                                // A matching header pulls in every document of that customer, by
                                // exact name match, whether or not the document number matches
                                // too. A document that also matches by number is not listed again.
                                val customerDocuments = dataset.filter { item ->
                                    if (item is DocumentDataItem.DocumentItem && item.document.customer.name == row.customerName) {
                                        true
                                    } else {
                                        false
                                    }
                                }

                                filteredList.addAll(customerDocuments)
                            }
                        }
                    }

                    filteredList
                }

                // The filtered list is returned, and publishResults shows it.
                return FilterResults().apply { values = filtered }
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // The cast relies on performFiltering having stored an ArrayList of rows in
                // values.
                datasetCopy = results?.values as ArrayList<DocumentDataItem>
                (fragment as FragmentDocumentList).setNoItem(itemCount == 0)
                // Refreshes every row, since the new list may differ anywhere from the old one.
                notifyDataSetChanged()
            }
        }
    }

    fun getLayoutManager(ctx: Context): GridLayoutManager {
        // With two spans, a full-width header always starts a new row, so each customer's
        // documents fill pairs of cells beneath it.
        val gridLayoutManager = GridLayoutManager(ctx, 2)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int =
                when (getItemViewType(position)) {
                    TYPE_HEADER -> 2 // Full width
                    TYPE_ITEM -> 1 // Half width
                    else -> -1
                }
        }
        return gridLayoutManager
    }

    /**
     * Holder for one document card. The inflated layout must contain all three ids, or
     * constructing the holder throws.
     */
    class ViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val documentNumber: TextView = view.findViewById(R.id.document_number)
        val documentDate: TextView = view.findViewById(R.id.document_date)
    }

    class HeaderViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        /**
         * The header layout must contain this id, or constructing the holder throws.
         */
        val customerNameText: TextView = view.findViewById(R.id.customer_name)
    }
}
