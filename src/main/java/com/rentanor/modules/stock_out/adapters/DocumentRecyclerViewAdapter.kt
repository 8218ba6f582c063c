/*
 * Shows documents grouped under vendor header rows in a two-column grid, with a search filter over
 * the rows. The adapter keeps the full dataset and a displayed list, datasetCopy, and item count,
 * view type and binding all read the displayed list. The Filter builds a new list from the full
 * dataset, then swaps it in on publish and tells the owning fragment whether the result is empty.
 * Tapping a document card looks up its vendor in SQLite and opens the document screen with the
 * document, its type and that vendor as extras. onCreateViewHolder must run before any click,
 * since it sets the context and activity the click handler uses.
 */
package com.rentanor.modules.stock_out.adapters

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
import com.rentanor.modules.stock_out.activities.ActivityDocumentOut
import com.rentanor.modules.stock_out.fragments.FragmentDocumentList
import com.rentanor.profiles.Document
import com.rentanor.profiles.DocumentDataItem
import com.rentanor.profiles.Vendor

/**
 * The fragment passed in must be a FragmentDocumentList, because publishResults casts it to that
 * type to report an empty result.
 */
class DocumentRecyclerViewAdapter(
    private val fragment: BaseFragment,
    private val dataset: ArrayList<DocumentDataItem>
) : BaseRecyclerViewAdapter<DocumentDataItem>(dataset) {
    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
        private val HEADER_VIEW_ID = R.layout.list_document_header
        private val ITEM_VIEW_ID = R.layout.list_invoice_item
    }

    /**
     * Starts as the very same list object as dataset, so the full list shows until a filter
     * publishes a new one.
     */
    private var datasetCopy: ArrayList<DocumentDataItem> = dataset
    /**
     * Reassigned in every onCreateViewHolder from the parent's context, which must be a
     * BaseActivity or the cast below throws.
     */
    private lateinit var ctx: Context
    private lateinit var activity: BaseActivity

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewAdapter.ViewHolder {
        ctx = parent.context
        activity = ctx as BaseActivity
        // Any view type other than the two constants throws here.
        return when (viewType) {
            TYPE_HEADER -> {
                val view =
                    LayoutInflater.from(ctx).inflate(HEADER_VIEW_ID, parent, false)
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
        if (holder is HeaderViewHolder) {
            // Header rows only show the vendor name held in customerName.
            val header = datasetCopy[position] as DocumentDataItem.DocumentHeader
            holder.vendorNameText.text = header.customerName
        } else if (holder is ViewHolder) {
            val document: Document = (datasetCopy[position] as DocumentDataItem.DocumentItem).document
            holder.documentNumber.text = document.number
            holder.documentDate.text = document.date
            holder.cardView.setOnClickListener {
                // Quotes are doubled so the code cannot break out of the SQL literal
                val vendorData =
                    activity.handlerSQLite.getData(
                        "vendor_code = '${document.vendor.vendor_code?.replace("'", "''")}'",
                        "vendor"
                    )
                // vendorData.first() needs at least one vendor row with this code; an unknown
                // vendor_code fails here at click time.
                val vendor = Vendor().populateFromSQLite(activity.handlerSQLite, vendorData.first())
                val intent = Intent(ctx, ActivityDocumentOut::class.java)
                intent.putExtra("document", document)
                intent.putExtra("documentType", document.documentType)
                intent.putExtra("vendor", vendor)
                activity.startActivity(intent)
            }
        }
    }

    override fun getItemCount(): Int = datasetCopy.size

    /**
     * GridLayoutManager's span lookup calls this too, so each header maps to TYPE_HEADER and each
     * document maps to TYPE_ITEM.
     */
    override fun getItemViewType(position: Int): Int {
        return when (datasetCopy[position]) {
            is DocumentDataItem.DocumentHeader -> TYPE_HEADER
            is DocumentDataItem.DocumentItem -> TYPE_ITEM
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                // In Kotlin a null constraint turns into the text "null" here, so it is searched
                // as that word and not treated as empty.
                val search = constraint.toString()
                val resultList: ArrayList<DocumentDataItem> = if (search.isEmpty()) {
                    dataset
                } else {
                    arrayListOf<DocumentDataItem>().apply {
                        // Matching is a case-insensitive substring test: headers match on the
                        // vendor name and documents match on their number.
                        dataset.forEach { item ->
                            val matches = when (item) {
                                is DocumentDataItem.DocumentHeader -> item.customerName.lowercase().contains(search.lowercase())
                                is DocumentDataItem.DocumentItem -> item.document.number.lowercase().contains(search.lowercase())
                            }
                            if (matches) {
                                // Logs the search text once for every matching row.
                                Log.d("Search", search)
                                if (item is DocumentDataItem.DocumentItem) {
                                    val vendorName = item.document.vendor.vendor_name
                                    // A matching document brings its vendor's header in first,
                                    // once. For example, searching "12" over [Acme header, Acme
                                    // #120, Acme #300] gives [Acme header, #120]. If headers exist
                                    // but none has this vendor name, first throws.
                                    if (dataset.any { it is DocumentDataItem.DocumentHeader }) {
                                        if (find { it is DocumentDataItem.DocumentHeader && it.customerName == vendorName } == null) {
                                            add(dataset.first { it is DocumentDataItem.DocumentHeader && it.customerName == vendorName })
                                        }
                                    }
                                    // Skips the document when a matching header already added it
                                    // through addAll below.
                                    if (!contains(item)) add(item)
                                } else if (item is DocumentDataItem.DocumentHeader) {
                                    add(item)
                                    // A matching header brings along all its vendor's documents,
                                    // even those that do not match the search. If one of them also
                                    // matches by number, it is not added again when the loop
                                    // reaches it.
                                    val documentList = dataset.filter {
                                        it is DocumentDataItem.DocumentItem &&
                                                it.document.vendor.vendor_name == item.customerName
                                    }
                                    addAll(documentList)
                                }
                            }
                        }
                    }
                }

                // datasetCopy is assigned only in publishResults on the main thread, where the
                // adapter reports the change with notifyDataSetChanged.
                return FilterResults().apply { values = resultList }
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Replaces the displayed list with the filter result; an empty search puts the
                // full dataset object back.
                datasetCopy = results?.values as ArrayList<DocumentDataItem>
                (fragment as FragmentDocumentList).setNoItem(itemCount == 0)
                // Redraws every row, because the new list can differ from the old one in any
                // position.
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Builds a two-column grid in which each header spans both columns and each document takes
     * one, so the documents under a header sit two per row.
     */
    fun getLayoutManager(ctx: Context): GridLayoutManager {
        val layoutManager = GridLayoutManager(ctx, 2)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val viewType = getItemViewType(position)
                return when (viewType) {
                    TYPE_HEADER -> 2
                    TYPE_ITEM -> 1
                    else -> -1
                }
            }

        }
        return layoutManager
    }

    /**
     * Caches the card and its number and date fields, so binding and the click listener need no
     * view lookups.
     */
    class ViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val documentNumber: TextView = view.findViewById(R.id.document_number)
        val documentDate: TextView = view.findViewById(R.id.document_date)
    }

    /**
     * The header's single text field shows the vendor name.
     */
    class HeaderViewHolder(view: View): BaseRecyclerViewAdapter.ViewHolder(view) {
        val vendorNameText: TextView = view.findViewById(R.id.customer_name)
    }
}
