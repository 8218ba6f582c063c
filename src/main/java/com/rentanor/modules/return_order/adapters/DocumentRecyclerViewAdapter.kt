/*
 * Shows documents grouped under customer header rows in a two-column grid, where each header spans
 * the full width and each document is a card. getItemViewType tells apart the two row kinds in
 * datasetCopy, onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the row
 * to the same kind. getFilter builds a new row list from the full dataset for each search, and
 * publishResults makes that list the visible one, tells the fragment whether it is empty and
 * redraws. Tapping a card loads the document's customer from SQLite and opens ActivityDocument
 * with the document, its type and that customer.
 */
package com.rentanor.modules.return_order.adapters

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
import com.rentanor.modules.return_order.activities.ActivityDocument
import com.rentanor.modules.return_order.fragments.FragmentDocumentList
import com.rentanor.profiles.Customer
import com.rentanor.profiles.Document
import com.rentanor.profiles.DocumentDataItem


class DocumentRecyclerViewAdapter(private var fragment: BaseFragment, private val dataset: ArrayList<DocumentDataItem>) :
    BaseRecyclerViewAdapter<DocumentDataItem>(dataset) {
    /**
     * getItemViewType returns these view types, onCreateViewHolder and getLayoutManager switch on
     * them, and the layout ids are the ones inflated for each type.
     */
    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
        private val HEADER_VIEW_ID = R.layout.list_document_header
        private val ITEM_VIEW_ID = R.layout.list_invoice_item
    }

    /**
     * This starts as the same list object as dataset, not a copy. Row count, view types and
     * binding all read it, while the filter always reads dataset, so the full list stays intact
     * across searches.
     */
    private var datasetCopy = dataset
    /**
     * Both values are taken from the parent's context in onCreateViewHolder, so the click
     * listeners rely on a holder having been created first. That context must be a BaseActivity,
     * or the cast fails.
     */
    private lateinit var activity: BaseActivity
    private lateinit var ctx: Context

    class ViewHolder(view: View): BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val documentNumber: TextView = view.findViewById(R.id.document_number)
        val documentDate: TextView = view.findViewById(R.id.document_date)
    }

    class HeaderViewHolder(view: View): BaseRecyclerViewAdapter.ViewHolder(view) {
        val customerNameText: TextView = view.findViewById(R.id.customer_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewAdapter.ViewHolder {
        ctx = parent.context
        activity = (ctx as BaseActivity)
        // viewType comes from getItemViewType, and any other value throws.
        return when (viewType) {
            TYPE_HEADER -> HeaderViewHolder(LayoutInflater.from(ctx).inflate(HEADER_VIEW_ID, parent, false))
            TYPE_ITEM -> ViewHolder(LayoutInflater.from(ctx).inflate(ITEM_VIEW_ID, parent, false))
            else -> throw ClassCastException("Unknown viewType ${viewType}")
        }
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                // The cast holds because getItemViewType reported the header type for this same
                // position of datasetCopy.
                val item: DocumentDataItem.DocumentHeader = datasetCopy[position] as DocumentDataItem.DocumentHeader
                holder.customerNameText.text = item.customerName
            }
            is ViewHolder -> {
                val item: DocumentDataItem.DocumentItem = datasetCopy[position] as DocumentDataItem.DocumentItem
                val document: Document = item.document
                holder.documentNumber.text = document.number
                holder.documentDate.text = document.date
                // Listeners
                holder.cardView.setOnClickListener {
                    // Quotes in the code are doubled so it stays a single SQL string literal
                    val customerCode = document.customer.code.replace("'", "''")
                    // Selects the customer row by code; customerResult.first() throws if the
                    // customer is missing from SQLite.
                    val customerResult = activity.handlerSQLite.getData("code = '${customerCode}'", "customer")
                    // Only the first row returned for the code is used to build the customer
                    // passed on.
                    val customer = Customer().populateFromSQLite(activity.handlerSQLite, customerResult.first())
                    val intent = Intent(ctx, ActivityDocument::class.java)
                    intent.putExtra("document", document)
                    intent.putExtra("documentType", document.documentType)
                    intent.putExtra("customer", customer)
                    activity.startActivity(intent)
                }
            }
        }
    }

    /**
     * After a search this counts only the filtered rows.
     */
    override fun getItemCount(): Int = datasetCopy.size

    override fun getItemViewType(position: Int): Int {
        // There is no else branch, so these two cases cover every DocumentDataItem.
        return when (datasetCopy[position]) {
            is DocumentDataItem.DocumentHeader -> TYPE_HEADER
            is DocumentDataItem.DocumentItem -> TYPE_ITEM
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults? {
                val search = constraint.toString()
                // An empty search returns the full dataset list itself, which restores every row.
                val resultList: ArrayList<DocumentDataItem> = if (search.isEmpty()) dataset else java.util.ArrayList()
                if (search.isNotEmpty()) {
                    // Rows are visited in dataset order. For example, take dataset [header Acme,
                    // A-1, B-2], both documents Acme's, and search "b". The header and A-1 do not
                    // match, but B-2 does. No Acme header is in the result yet, so it is added,
                    // then B-2, giving [Acme, B-2].
                    dataset.forEach { row ->
                        val matches = when (row) {
                            is DocumentDataItem.DocumentHeader ->
                                row.customerName.lowercase().contains(search.lowercase())
                            is DocumentDataItem.DocumentItem ->
                                row.document.number.lowercase().contains(search.lowercase())
                        }
                        if (matches) {
                            Log.d("Search", search)
                            // Matching document: keep it together with its customer header
                            if (row is DocumentDataItem.DocumentItem) {
                                // Add parent customer name if dataset contains customer headers
                                if (dataset.any { it is DocumentDataItem.DocumentHeader }) {
                                    // A header already in the result with the same customer name
                                    // is reused. Otherwise the first dataset header with that name
                                    // is added, and first throws if there is none.
                                    resultList.find { it is DocumentDataItem.DocumentHeader && it.customerName == row.document.customer.name }
                                        ?: resultList.add(dataset.first { it is DocumentDataItem.DocumentHeader && it.customerName == row.document.customer.name })
                                }
                                // The document is skipped when a header match already added it,
                                // so a row appears once even if both the customer name and the
                                // document number contain the search text.
                                if (row !in resultList) resultList.add(row)
                            }
                            // Matching header: add it with all of its documents
                            else if (row is DocumentDataItem.DocumentHeader) {
                                // A header followed in the dataset by its own documents puts them
                                // all here at once, so their later matches are skipped by the
                                // check above.
                                resultList.add(row)
                                resultList.addAll(
                                    dataset.filter {
                                        it is DocumentDataItem.DocumentItem
                                                && it.document.customer.name == row.customerName
                                    }
                                )
                            }
                        }
                    }
                }
                // The visible list is swapped only in publishResults, on the UI thread, together
                // with the notify.
                return FilterResults().apply { values = resultList }
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // The cast assumes results and its values are non-null and hold the list built in
                // performFiltering.
                datasetCopy = results?.values as ArrayList<DocumentDataItem>
                (fragment as FragmentDocumentList).setNoItem(itemCount == 0)
                // The whole list is redrawn because filtering can add or remove rows anywhere.
                notifyDataSetChanged()
            }
        }
    }

    /**
     * The grid has two spans, with a header taking both and a document one. For example, [header,
     * D1, D2, D3] puts the header alone on its row, D1 and D2 side by side, and D3 alone.
     */
    fun getLayoutManager(ctx: Context): GridLayoutManager {
        return GridLayoutManager(ctx, 2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // This calls the adapter's getItemViewType, so span sizes follow the filtered
                    // datasetCopy.
                    return when(getItemViewType(position)) {
                        TYPE_HEADER -> 2
                        TYPE_ITEM -> 1
                        else -> -1
                    }
                }
            }
        }
    }
}
