/*
 * Shows documents grouped under vendor header rows in a two-column grid, narrows them with a text
 * search, and opens the document adjustment screen when a card is tapped. Rows come from
 * `datasetCopy`, which starts as the full list; the filter builds a new list from `dataset` and
 * swaps it in. Each row's type decides its layout, how it is bound and how many grid columns it
 * takes. The list fills only the owning `FragmentDocumentList`, which is told when no rows remain.
 */
package com.rentanor.modules.stock_adj.adapters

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
import com.rentanor.modules.stock_adj.activities.ActivityDocumentAdj
import com.rentanor.modules.stock_adj.fragments.FragmentDocumentList
import com.rentanor.profiles.DocumentDataItem
import com.rentanor.profiles.Vendor

/**
 * `dataset` is the unfiltered source the filter always searches, while `datasetCopy` is what is
 * displayed.
 */
class DocumentRecyclerViewAdapter(private val fragment: BaseFragment, private val dataset: ArrayList<DocumentDataItem>) : BaseRecyclerViewAdapter<DocumentDataItem>(dataset) {
    private lateinit var ctx : Context
    /**
     * Starts as the same list object as `dataset` and is replaced whole by each filter result.
     */
    private var datasetCopy = dataset
    private lateinit var activity : BaseActivity

    class HeaderViewHolder(view: View): BaseRecyclerViewAdapter.ViewHolder(view){
        val vendorNameText: TextView = view.findViewById(R.id.customer_name)
    }

    class ViewHolder(view: View): BaseRecyclerViewAdapter.ViewHolder(view){
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val documentNumber: TextView = view.findViewById(R.id.document_number)
        val documentDate: TextView = view.findViewById(R.id.document_date)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewAdapter.ViewHolder {
        ctx = parent.context
        // Requires the hosting context to be a `BaseActivity`; any other context throws
        // `ClassCastException` here. The SQLite handler and alert handler used on tap come from
        // it.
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

            else -> {
                // Only the two type constants from `getItemViewType` can reach this branch.
                throw ClassCastException("Unknown viewType $viewType")
            }
        }
    }

    /**
     * Each row is read from `datasetCopy`, so positions always refer to the currently displayed
     * list.
     */
    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        when(holder){
            is HeaderViewHolder -> {
                holder.vendorNameText.text = (datasetCopy[position] as DocumentDataItem.DocumentHeader).customerName
            }

            is ViewHolder -> {
                val document = (datasetCopy[position] as DocumentDataItem.DocumentItem).document
                holder.documentNumber.text = document.number
                holder.documentDate.text = document.date
                holder.cardView.setOnClickListener {
                    // Looks up the local `vendor` table by vendor code, with single quotes doubled
                    // so the code stays inside the SQL literal. If the document has no vendor, the
                    // interpolated text is `null`.
                    val vendorData = activity.handlerSQLite.getData("vendor_code = '${document.vendor?.vendor_code?.replace("'", "''")}'","vendor")
                    // A code with no vendor row in the local table is reported and nothing opens.
                    val vendor = Vendor().populateFromSQLite(activity.handlerSQLite, vendorData.firstOrNull() ?: return@setOnClickListener activity.handlerAlert.setToast("Vendor not found on this device"))
                        // The vendor built from SQLite is passed along with the document and its
                        // type, so the next screen has the full vendor row.
                        val intent = Intent(ctx, ActivityDocumentAdj::class.java)
                        intent.putExtra("document", document)
                        intent.putExtra("documentType", document.documentType)
                        intent.putExtra("vendor", vendor)
                        activity.startActivity(intent)

                }
            }

            else -> {}
        }
    }

    override fun getItemCount() = datasetCopy.size
    /**
     * The `when` covers both `DocumentDataItem` subtypes with no `else`, so these two must be its
     * only kinds.
     */
    override fun getItemViewType(position: Int) = when(datasetCopy[position]) {
        is DocumentDataItem.DocumentHeader -> TYPE_HEADER
        is DocumentDataItem.DocumentItem -> TYPE_ITEM
    }

    companion object{
        private const val HEADER_VIEW_ID = R.layout.list_document_header
        private const val ITEM_VIEW_ID = R.layout.list_invoice_item
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
    }

    /**
     * Matching is a case-insensitive substring test on a header's customer name or a document's
     * number.
     */
    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val search = constraint.toString()
                // An empty query restores the original list object.
                val filtered = if (search.isEmpty()) {
                    dataset // Return all data if no search query is provided
                } else {
                    val filteredList = ArrayList<DocumentDataItem>()
                    for (item in dataset) {
                        val matchesSearch = when (item) {
                            is DocumentDataItem.DocumentHeader -> item.customerName.lowercase().contains(search.lowercase())
                            is DocumentDataItem.DocumentItem -> item.document.number.lowercase().contains(search.lowercase())
                        }
                        if (matchesSearch) {
                            Log.d("Search", search)
                            // For example, with query "12" and a document numbered "A-120", the
                            // vendor's header is added first, then the document. A header matching
                            // "12" brings in itself plus every document whose vendor name equals
                            // its customer name.
                            when (item) {
                                is DocumentDataItem.DocumentItem -> {
                                    val header = dataset.find { it is DocumentDataItem.DocumentHeader }
                                    if (header != null) {
                                        // A header counts as the document's parent when its
                                        // `customerName` equals the document's vendor name. It is
                                        // added only once, before that vendor's first matching
                                        // document.
                                        if (filteredList.none() {
                                                (it is DocumentDataItem.DocumentHeader
                                                        && it.customerName == item.document.vendor.vendor_name)
                                            }) {
                                            // If the parent is not in the filtered list, add it
                                            val vendorHeader = dataset.first {
                                                // `first` throws `NoSuchElementException` if no
                                                // header in `dataset` has that vendor name, so every
                                                // document's vendor needs a header.
                                                it is DocumentDataItem.DocumentHeader
                                                        && it.customerName == item.document.vendor.vendor_name
                                            }
                                            filteredList.add(vendorHeader)
                                        }
                                    }
                                    // Skips a document that was already added through its matching
                                    // header.
                                    if (item !in filteredList) filteredList.add(item)
                                }
                                is DocumentDataItem.DocumentHeader -> {
                                    filteredList.add(item) // Include the header itself
                                    filteredList.addAll(dataset.filter {
                                        it is DocumentDataItem.DocumentItem && it.document.vendor.vendor_name == item.customerName
                                    })
                                }
                            }

                        }
                    }
                    filteredList
                }

                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Replaces the displayed list and tells the fragment whether to show its empty
                // state before the full refresh.
                datasetCopy = results?.values as ArrayList<DocumentDataItem>
                (fragment as FragmentDocumentList).setNoItem(itemCount == 0)
                notifyDataSetChanged()
            }
        }
    }

    /**
     * The grid has two spans per row.
     */
    fun getLayoutManager(ctx: Context): GridLayoutManager {
        val layoutManager = GridLayoutManager(ctx, 2)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Headers take both spans, so each vendor starts a full-width row, and documents fill
            // one span each, two per row.
            override fun getSpanSize(position: Int) = when (getItemViewType(position)) {
                TYPE_HEADER -> 2
                TYPE_ITEM -> 1
                else -> -1
            }
        }
        return layoutManager
    }
}
