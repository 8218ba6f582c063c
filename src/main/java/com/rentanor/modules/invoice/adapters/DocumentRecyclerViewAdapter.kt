/*
 * Shows documents grouped under customer headers in a two-column grid and opens a document's
 * details when its card is tapped. The list passed in is kept as the full source, while
 * datasetCopy holds the rows on screen. Counting, view types and binding all read datasetCopy, and
 * the filter rebuilds it from the full list. A header row carries a customer name and spans both
 * columns, and each document row fills one column. onCreateViewHolder must run before any tap,
 * since it stores the context and activity that the click handler uses.
 */
package com.rentanor.modules.invoice.adapters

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
import com.rentanor.modules.invoice.activities.ActivityDocument
import com.rentanor.modules.invoice.fragments.FragmentDocumentList
import com.rentanor.profiles.Customer
import com.rentanor.profiles.DocumentDataItem

import java.util.Locale

class DocumentRecyclerViewAdapter(private var fragment: BaseFragment, private val dataset: ArrayList<DocumentDataItem>) :
    BaseRecyclerViewAdapter<DocumentDataItem>(dataset) {

    companion object {
        // Constant Variable
        private val HEADER_VIEW_ID = R.layout.list_document_header
        private val ITEM_VIEW_ID = R.layout.list_invoice_item

        /**
         * These values are returned by getItemViewType. They pick the layout in onCreateViewHolder
         * and the span width in getLayoutManager.
         */
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
    }

    private lateinit var ctx: Context
    private lateinit var activity: BaseActivity
    /**
     * Starts as the very same list object as dataset. After a search it points to the filtered
     * result, and an empty search points it back at dataset.
     */
    private var datasetCopy = dataset

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewAdapter.ViewHolder {
        // Stored for the click handler in onBindViewHolder. The cast assumes the list is shown
        // inside a BaseActivity, whose handlerSQLite that handler queries.
        ctx = parent.context
        activity = ctx as BaseActivity
        return when (viewType) {
            TYPE_HEADER -> {
                val view = LayoutInflater.from(ctx).inflate(HEADER_VIEW_ID, parent, false)
                HeaderViewHolder(view)
            }
            TYPE_ITEM -> {
                val view = LayoutInflater.from(ctx).inflate(ITEM_VIEW_ID, parent, false)
                ViewHolder(view)
            }
            else -> throw ClassCastException("Unknown viewType $viewType")
        }
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                // Position indexes datasetCopy, so it refers to the visible list rather than the
                // full one. getItemViewType has already matched the row kind to this holder type,
                // which is what makes these casts hold.
                val item = datasetCopy[position] as DocumentDataItem.DocumentHeader
                holder.customerNameText.text = item.customerName
            }
            is ViewHolder -> {
                val document = (datasetCopy[position] as DocumentDataItem.DocumentItem).document
                holder.documentNumber.text = document.number
                holder.documentDate.text = document.date
                holder.cardView.setOnClickListener {
                    // At tap time the customer is looked up again in the customer table by its
                    // code. The first returned row is turned into a Customer and passed to
                    // ActivityDocument together with the document and its type.
                    val customerSQLObjectList = activity.handlerSQLite.getData("code = '${document.customer.code}'", "customer")
                    val customer = Customer().populateFromSQLite(activity.handlerSQLite, customerSQLObjectList.first())
                    val intent = Intent(ctx, ActivityDocument::class.java)
                    intent.putExtra("document", document)
                    intent.putExtra("documentType", document.documentType)
                    intent.putExtra("customer", customer)
                    activity.startActivity(intent)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return datasetCopy.size
    }

    override fun getItemViewType(position: Int): Int {
        // The when has no else branch, so as an expression it must name every subtype of
        // DocumentDataItem.
        return when (datasetCopy[position]) {
            is DocumentDataItem.DocumentHeader -> TYPE_HEADER
            is DocumentDataItem.DocumentItem -> TYPE_ITEM
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val charSearch = constraint.toString()
                // An empty query returns the full list object itself, which brings back every row.
                val filtered = if (charSearch.isEmpty())                     dataset
                else {
                    // A matching document brings its customer header along; a matching header brings all its documents
                    val resultList = ArrayList<DocumentDataItem>()
                    for (row in dataset)
                        // Headers match on customer name and documents on number, both lowercased
                        // with Locale.ROOT. For example, the query "ab" matches the number
                        // "AB-12".
                        if (((row as? DocumentDataItem.DocumentHeader)?.customerName?.lowercase(Locale.ROOT)?.contains(charSearch.lowercase(Locale.ROOT)) ?: (row as DocumentDataItem.DocumentItem).document.number.lowercase(Locale.ROOT).contains(charSearch.lowercase(Locale.ROOT)))) {
                            Log.d("Search", charSearch)
                            when (row) {
                                is DocumentDataItem.DocumentItem -> {
                                    // The document's header is added at most once, ahead of the
                                    // document, and only when the full list holds at least one
                                    // header. The header chosen is the first one whose name equals
                                    // the document's customer name.
                                    val headerExists = dataset.firstOrNull { it is DocumentDataItem.DocumentHeader } != null
                                    if (headerExists && resultList.firstOrNull { it is DocumentDataItem.DocumentHeader && it.customerName == row.document.customer.name } == null)
                                        resultList.add(dataset.first { it is DocumentDataItem.DocumentHeader && it.customerName == row.document.customer.name })
                                    if (row !in resultList) resultList.add(row)
                                }
                                is DocumentDataItem.DocumentHeader -> {
                                    // A matching header takes every document of that customer,
                                    // whether or not each number matches; a document that also
                                    // matches on its own number is not added a second time.
                                    resultList.add(row)
                                    resultList.addAll(dataset.filter { it is DocumentDataItem.DocumentItem && it.document.customer.name == row.customerName })
                                }
                            }
                        }
                    resultList
                }

                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // The values always come from performFiltering, which returns either the full list
                // or a new list of rows. The fragment is told to show its empty state when no rows
                // are left.
                datasetCopy = results?.values as ArrayList<DocumentDataItem>
                (fragment as FragmentDocumentList).setNoItem(itemCount == 0)
                notifyDataSetChanged()
            }
        }
    }

    class ViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val documentNumber: TextView = view.findViewById(R.id.document_number)
        val documentDate: TextView = view.findViewById(R.id.document_date)
    }

    class HeaderViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        val customerNameText: TextView = view.findViewById(R.id.customer_name)
    }

    fun getLayoutManager(ctx: Context): GridLayoutManager {
        val layoutManager = GridLayoutManager(ctx, 2)
        // Headers take both spans so each customer name sits on its own row, while documents take
        // one span each. For example, a header followed by three documents lays out as the header
        // row, then two documents, then the third document alone.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (getItemViewType(position)) {
                    TYPE_HEADER -> 2
                    TYPE_ITEM -> 1
                    else -> -1
                }
            }
        }
        return layoutManager
    }
}
