/*
 * Shows stock-in documents in a two-column grid, grouped under vendor header rows, and opens a
 * document's detail screen when its card is tapped. Item count, view types and binding all read
 * datasetCopy. That list starts as the full dataset and is replaced by the Filter's published
 * results, so every callback agrees with the last search. The grid's span lookup asks
 * getItemViewType, so headers fill a whole row while documents sit two to a row. A card tap loads
 * the vendor row from SQLite by code and sends it, with the document, to ActivityDocument.
 */
package com.rentanor.modules.stock_in.adapters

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
import com.rentanor.modules.stock_in.activities.ActivityDocument
import com.rentanor.modules.stock_in.fragments.FragmentDocumentList
import com.rentanor.profiles.DocumentDataItem
import com.rentanor.profiles.Vendor

/**
 * fragment must be a FragmentDocumentList whenever filtering runs, because publishResults casts it
 * to report an empty result.
 */
class DocumentRecyclerViewAdapter(private var fragment: BaseFragment, private val dataset: ArrayList<DocumentDataItem>):
    BaseRecyclerViewAdapter<DocumentDataItem>(dataset) {

    /**
     * Both are set in onCreateViewHolder from the parent's context, so they hold a value only
     * after the first holder has been created; the click handlers read them.
     */
    private lateinit var ctx: Context
    private lateinit var activity: BaseActivity

    /**
     * Starts as the very same list as dataset; an empty search puts dataset back, and any other
     * search swaps in a newly built list.
     */
    private var datasetCopy = dataset
    companion object {
        private val HEADER_VIEW_ID = R.layout.list_document_header
        private val ITEM_VIEW_ID = R.layout.list_invoice_item

        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
    }


    /**
     * Header rows show the group's customerName in the layout's customer_name view.
     */
    class HeaderViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        val vendorNameText: TextView = view.findViewById(R.id.customer_name)
    }

    /**
     * Each document card shows its number and date and reacts to taps.
     */
    class ViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val documentNumber: TextView = view.findViewById(R.id.document_number)
        val documentDate: TextView = view.findViewById(R.id.document_date)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewAdapter.ViewHolder {
        ctx = parent.context
        // The hosting activity supplies handlerSQLite for the vendor lookup; the cast throws
        // ClassCastException if the list is hosted by anything other than a BaseActivity.
        activity = ctx as BaseActivity

        when (viewType) {
            TYPE_HEADER -> {
                val headerView = LayoutInflater.from(ctx).inflate(HEADER_VIEW_ID, parent, false)
                return HeaderViewHolder(headerView)
            }
            TYPE_ITEM -> {
                val itemView = LayoutInflater.from(ctx).inflate(ITEM_VIEW_ID, parent, false)
                return ViewHolder(itemView)
            }
            else -> throw ClassCastException("Unknown viewType $viewType")
        }
    }

    /**
     * The holder type comes from getItemViewType for the same position, so each cast below matches
     * the row as long as datasetCopy has not changed in between.
     */
    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                val item = datasetCopy[position] as DocumentDataItem.DocumentHeader
                holder.vendorNameText.text = item.customerName
            }

            is ViewHolder -> {
                val item = datasetCopy[position] as DocumentDataItem.DocumentItem
                val document = item.document

                holder.documentNumber.text = document.number
                holder.documentDate.text = document.date

                // The listener captures this row's document, and each bind sets a new one, so a
                // recycled card never opens a previous row's document.
                holder.cardView.setOnClickListener {

                    // Quotes are doubled so the code stays a single SQL string literal
                    val vendorCode = document.vendor.vendor_code?.replace("'", "''")
                    // first() needs at least one vendor row back, so the document's vendor must
                    // already be stored in the local table.
                    val vendorData = activity.handlerSQLite.getData("vendor_code = '$vendorCode'", "vendor")
                    val vendor = Vendor().populateFromSQLite(
                        activity.handlerSQLite,
                        vendorData.first()
                    )
                    val intent = Intent(ctx, ActivityDocument::class.java)
                    // The document, its type and the vendor are passed as Serializable extras.
                    intent.putExtra("document", document)
                    intent.putExtra("documentType", document.documentType)
                    intent.putExtra("vendor", vendor)
                    activity.startActivity(intent)
                }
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
                val search = constraint.toString()
                // An empty search returns dataset itself, which restores the full list.
                val filtered = if (search.isEmpty()) {
                    dataset
                } else {
                    val resultList = ArrayList<DocumentDataItem>()
                    for (row in dataset) {
                        // Matching is a case-insensitive substring test: headers by customer name,
                        // documents by document number.
                        val matches = when (row) {
                            is DocumentDataItem.DocumentHeader -> row.customerName.lowercase().contains(search.lowercase())
                            is DocumentDataItem.DocumentItem -> row.document.number.lowercase().contains(search.lowercase())
                        }
                        if (matches) {
                            Log.d("Search", search)
                            // Example: with rows [Acme, #100, #205, Beta, #110] and search "10",
                            // #100 adds Acme and then itself, #205 is skipped, and #110 adds Beta
                            // and then itself, giving [Acme, #100, Beta, #110]; a search for
                            // "acme" gives [Acme, #100, #205].
                            when (row) {
                                is DocumentDataItem.DocumentItem -> {
                                    // If document number matches, include the parent (DocumentHeader)
                                    val parentHeader = dataset.find { it is DocumentDataItem.DocumentHeader }
                                    // The header step runs only when dataset holds at least one
                                    // header. The header whose customerName equals the document's
                                    // vendor_name is added once, just before the first matching
                                    // document of that vendor, and first() requires such a header
                                    // to exist in dataset.
                                    parentHeader?.let {
                                        // Find this header in the current filtered list or add it if not present
                                        val existingHeader = resultList.find { header ->
                                            header is DocumentDataItem.DocumentHeader && header.customerName == row.document.vendor.vendor_name
                                        }
                                        if (existingHeader == null) {
                                            resultList.add(dataset.first { header ->
                                                header is DocumentDataItem.DocumentHeader && header.customerName == row.document.vendor.vendor_name
                                            })
                                        }
                                    }

                                    // Include the actual DocumentItem, unless its matching
                                    // header already added it
                                    if (!resultList.contains(row)) resultList.add(row)
                                }

                                is DocumentDataItem.DocumentHeader -> {
                                    // A matching header brings every document whose vendor_name
                                    // equals its customerName, whether or not their numbers match.
                                    resultList.add(row)

                                    // Add the header's documents
                                    val children = dataset.filter {
                                        it is DocumentDataItem.DocumentItem && it.document.vendor.vendor_name == row.customerName
                                    }
                                    // A child that also matches by its own number is not added
                                    // again when the loop reaches it.
                                    resultList.addAll(children)
                                }
                            }
                        }
                    }
                    // Rows keep their dataset order, because headers and documents are appended as
                    // the loop meets them.
                    resultList
                }
                val filterResults = FilterResults()
                // performFiltering runs off the main thread, so datasetCopy is only swapped in
                // publishResults.
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // The new list drives getItemCount, so the empty-state flag on the next line
                // reflects the filtered count.
                datasetCopy = results?.values as ArrayList<DocumentDataItem>
                (fragment as FragmentDocumentList).setNoItem(itemCount == 0)
                // A full refresh is used because filtering may add, remove or regroup rows
                // arbitrarily.
                notifyDataSetChanged()
            }
        }
    }

    /**
     * The lookup calls this adapter's getItemViewType, so span sizes follow whichever list is
     * currently published.
     */
    fun getLayoutManager(ctx: Context): GridLayoutManager {
        val layoutManager = GridLayoutManager(ctx, 2)

        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // getItemViewType only returns TYPE_HEADER or TYPE_ITEM, so every position gets a
                // span of 2 or 1.
                return when (getItemViewType(position)) {
                    TYPE_HEADER -> 2  // Header takes 2 columns (full span)
                    TYPE_ITEM -> 1    // Items take 1 column each
                    else -> -1
                }
            }
        }
        return layoutManager
    }
}
