/*
 * Shows documents grouped under vendor headers in a two-column grid, with each header spanning the
 * full width. getItemViewType picks header or item by the row's subtype, onCreateViewHolder
 * inflates the matching layout and onBindViewHolder fills it, all reading datasetCopy while
 * dataset keeps the full list. The filter builds a narrowed list from dataset and publishResults
 * swaps it into datasetCopy. Tapping a document looks up its vendor in the local SQLite store and
 * opens ActivityDocumentTrf with the document, its type and that vendor.
 */
package com.rentanor.modules.stock_trf.adapters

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
import com.rentanor.modules.stock_trf.activities.ActivityDocumentTrf
import com.rentanor.modules.stock_trf.fragments.FragmentDocumentList
import com.rentanor.profiles.DocumentDataItem
import com.rentanor.profiles.Vendor

class DocumentRecyclerViewAdapter(private var fragment: BaseFragment, private val dataset: ArrayList<DocumentDataItem>): BaseRecyclerViewAdapter<DocumentDataItem>(dataset) {
    /**
     * Starts as the very same list as dataset; only publishResults replaces it, and counts, view
     * types and bindings all read it, so they always agree with the last filter result.
     */
    private var datasetCopy = dataset
    companion object {
        private val HEADER_VIEW_ID = R.layout.list_document_header
        private val ITEM_VIEW_ID = R.layout.list_invoice_item

        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
    }

    /**
     * Set on each onCreateViewHolder from the parent's context, which is cast to BaseActivity, so
     * the adapter only works in a RecyclerView hosted by a BaseActivity.
     */
    private lateinit var ctx: Context
    private lateinit var activity: BaseActivity
    class HeaderViewHolder(view: View): BaseRecyclerViewAdapter.ViewHolder(view) {
        val vendorNameText: TextView = view.findViewById(R.id.customer_name)
    }
    class ViewHolder(view: View): BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val documentNumber: TextView = view.findViewById(R.id.document_number)
        val documentDate: TextView = view.findViewById(R.id.document_date)
    }

    /**
     * viewType comes from getItemViewType, so it is TYPE_HEADER or TYPE_ITEM; any other value
     * throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewAdapter.ViewHolder {
        ctx = parent.context
        activity = ctx as BaseActivity
        val viewHolder: BaseRecyclerViewAdapter.ViewHolder
        when (viewType) {
            TYPE_HEADER -> {
                val view = LayoutInflater.from(ctx).inflate(HEADER_VIEW_ID, parent, false)
                viewHolder = HeaderViewHolder(view)
            }
            TYPE_ITEM -> {
                val view = LayoutInflater.from(ctx).inflate(ITEM_VIEW_ID, parent, false)
                viewHolder = ViewHolder(view)
            }
            else -> throw ClassCastException("Unknown viewType $viewType")
        }
        return viewHolder
    }
    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            // The cast holds because getItemViewType chose the header type from this same
            // datasetCopy position.
            val header = datasetCopy[position] as DocumentDataItem.DocumentHeader
            holder.vendorNameText.text = header.customerName
        } else if (holder is ViewHolder) {
            val document = (datasetCopy[position] as DocumentDataItem.DocumentItem).document
            holder.documentNumber.text = document.number
            holder.documentDate.text = document.date

            holder.cardView.setOnClickListener {
                // Single quotes in the vendor code are doubled so it stays inside the SQL string
                // literal. With no matching vendor row this is reported and nothing opens.
                val vendorResult = activity.handlerSQLite.getData("vendor_code = '${document.vendor.vendor_code?.replace("'", "''")}'", "vendor")
                // The vendor is rebuilt from the first matching row; a missing row shows the toast
                // and returns from the listener before any Intent is built.
                val vendor = Vendor().populateFromSQLite(handlerSQLite = activity.handlerSQLite, dataValue = vendorResult.firstOrNull() ?: return@setOnClickListener activity.handlerAlert.setToast("Vendor not found on this device"))

                val intent = Intent(ctx, ActivityDocumentTrf::class.java)
                intent.putExtra("document", document)
                intent.putExtra("documentType", document.documentType)
                intent.putExtra("vendor", vendor)
                activity.startActivity(intent)
            }
        }
    }
    override fun getItemCount(): Int {
        return datasetCopy.size
    }
    /**
     * The when has no else branch, so these two subtypes are the only rows it can meet.
     */
    override fun getItemViewType(position: Int): Int {
        return when(datasetCopy[position]) {
            is DocumentDataItem.DocumentHeader -> TYPE_HEADER
            is DocumentDataItem.DocumentItem -> TYPE_ITEM
        }
    }
    override fun getFilter(): Filter {
        return object: Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val search = constraint.toString()

                // An empty search hands back dataset itself, restoring every header and document.
                val filtered = if (search.isEmpty()) {
                    dataset
                } else {
                    val resultList = arrayListOf<DocumentDataItem>()
                    for (row in dataset) {
                        // Case-insensitive substring match: headers on customerName, documents on
                        // their number.
                        val isMatchCondition = when(row) {
                            is DocumentDataItem.DocumentHeader -> row.customerName.lowercase().contains(search.lowercase())
                            is DocumentDataItem.DocumentItem -> row.document.number.lowercase().contains(search.lowercase())
                        }
                        if (isMatchCondition) {
                            Log.d("Search", search)
                            // Matching documents keep their vendor header; a matching header brings all its documents
                            when(row) {
                                is DocumentDataItem.DocumentItem -> {
                                    // Headers are tied to documents only by the vendor's
                                    // vendor_name equalling the header's customerName. With search
                                    // "a-" over [Acme, A-1, B-2, Beta, A-9], where A-9 belongs to
                                    // Beta, the result is [Acme, A-1, Beta, A-9].
                                    if(dataset.firstOrNull {it is DocumentDataItem.DocumentHeader} != null) {
                                        val header = resultList.firstOrNull { it is DocumentDataItem.DocumentHeader && it.customerName == row.document.vendor.vendor_name }
                                        if(header == null) resultList.add(dataset.first { it is DocumentDataItem.DocumentHeader && it.customerName == row.document.vendor.vendor_name })
                                    }
                                    // A header matched earlier has already added its documents, so
                                    // this check keeps such a document from appearing twice.
                                    if (row !in resultList) resultList.add(row)
                                }
                                is DocumentDataItem.DocumentHeader -> {
                                    resultList.add(row)
                                    val headerItems = dataset.filter {it is DocumentDataItem.DocumentItem && it.document.vendor.vendor_name == row.customerName}
                                    resultList.addAll(headerItems)
                                }
                            }
                        }
                    }
                    resultList
                }

                // The list goes back through FilterResults.values, which publishResults reads as
                // an ArrayList.
                return FilterResults().also { it.values = filtered }
            }
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // The fragment is cast to FragmentDocumentList and told whether the new list is
                // empty before the whole grid is redrawn.
                datasetCopy = results?.values as ArrayList<DocumentDataItem>
                (fragment as FragmentDocumentList).setNoItem(itemCount == 0)
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Headers take both columns and documents one, so [header, doc, doc, doc] lays out as a header
     * row, a row of two documents, then one document alone.
     */
    fun getLayoutManager(ctx: Context): GridLayoutManager {
        val layoutManager = GridLayoutManager(ctx, 2)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when(getItemViewType(position)) {
                    TYPE_HEADER -> 2
                    TYPE_ITEM -> 1
                    else -> -1
                }
            }
        }
        return layoutManager
    }
}
