/*
 * Shows documents grouped under customer headers in a two-column grid, with each header spanning
 * the full width and each document card taking one column. The adapter keeps two lists. `dataset`
 * holds every row, and `datasetCopy` holds the rows on screen. Every position, view type and span
 * size is read from `datasetCopy`, which the filter replaces in `publishResults`. Tapping a card
 * opens `ActivityDocument` with the document and its type as extras.
 */
package com.rentanor.modules.temp_receipt.adapters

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
import com.rentanor.modules.temp_receipt.activities.ActivityDocument
import com.rentanor.modules.temp_receipt.fragments.FragmentDocumentList
import com.rentanor.profiles.DocumentDataItem


/**
 * `fragment` must be a `FragmentDocumentList`, because `publishResults` casts it to report whether
 * the filtered list is empty.
 */
class DocumentRecyclerViewAdapter(
    private val fragment: BaseFragment,
    private val dataset: ArrayList<DocumentDataItem>
) : BaseRecyclerViewAdapter<DocumentDataItem>(dataset) {

    /**
     * `ctx` and `activity` are set in `onCreateViewHolder` from the parent's context, which must
     * be a `BaseActivity` or the cast throws; card click listeners use them later.
     */
    private lateinit var ctx: Context
    private lateinit var activity: BaseActivity

    /**
     * This starts as the same list object as `dataset`, so until a filter runs, positions index
     * the full list.
     */
    private var datasetCopy = dataset

    companion object {
         private const val HEADER_VIEW_ID: Int = R.layout.list_document_header
         private const val ITEM_VIEW_ID: Int = R.layout.list_invoice_item
        /**
         * `getItemViewType` returns these two values, and `getLayoutManager` uses them to pick the
         * span size.
         */
        const val TYPE_HEADER: Int = 0
        const val TYPE_ITEM: Int = 1
    }

    class HeaderViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        val customerNameText: TextView = view.findViewById(R.id.customer_name)
    }

    class ViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val documentNumber: TextView = view.findViewById(R.id.document_number)
        val documentDate: TextView = view.findViewById(R.id.document_date)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewAdapter.ViewHolder {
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
        // The holder type was chosen by `getItemViewType` for this position, so the casts below
        // hold as long as `datasetCopy` has not changed in between.
        when (holder) {
            is HeaderViewHolder -> {
                val header = datasetCopy[position] as DocumentDataItem.DocumentHeader
                holder.customerNameText.text = header.customerName
            }

            is ViewHolder -> {

                val document = (datasetCopy[position] as DocumentDataItem.DocumentItem).document
                holder.documentNumber.text = document.number
                holder.documentDate.text = document.date

                // The listener is set again on every bind, so a recycled card opens the document
                // it currently shows.
                holder.cardView.setOnClickListener(View.OnClickListener {
                    run {
                        val intent = Intent(ctx, ActivityDocument::class.java)
                        intent.putExtra("document", document)
                        intent.putExtra("documentType", document.documentType)
                        activity.startActivity(intent)
                    }
                })
            }
        }
    }

    override fun getItemCount(): Int {
        return datasetCopy.size
    }

    /**
     * This `when` has no `else` branch, so these two subtypes are the only direct subtypes of
     * `DocumentDataItem`.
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
                val search = constraint.toString()
                var resultList = ArrayList<DocumentDataItem>()

                // An empty search returns the full `dataset` list itself, which restores every
                // row.
                if (search.isEmpty()) {
                    resultList = dataset
                } else {
                    for (row in dataset) {
                        // Matching is a case-insensitive substring test, on the customer name for
                        // headers and on the number for documents; for example, "a1" matches
                        // document numbers "A10" and "XA1".
                        val condition = when (row) {
                            is DocumentDataItem.DocumentHeader -> {
                                row.customerName.lowercase().contains(search.lowercase())
                            }
                            is DocumentDataItem.DocumentItem -> {
                                row.document.number.lowercase().contains(search.lowercase())
                            }
                        }

                        // A document already brought along by its matching header is not added again.
                        if (condition && row !in resultList) {
                            Log.d("Search",search)

                            when (row) {
                                is DocumentDataItem.DocumentItem -> {
                                    // This only checks whether `dataset` has any header at all; if
                                    // it has none, a matching document is added with no header
                                    // above it.
                                    val header = dataset.find {
                                        it is DocumentDataItem.DocumentHeader
                                    }

                                    if (header != null) {
                                        val headerExists = resultList.any {
                                            it is DocumentDataItem.DocumentHeader &&
                                                    it.customerName == row.document.customer.name
                                        }

                                        if (!headerExists) {
                                            // This assumes that, whenever `dataset` has a header,
                                            // every document's customer name has its own header;
                                            // otherwise `first` throws `NoSuchElementException`.
                                            val matchHeader = dataset.first { dataRow ->
                                                dataRow is DocumentDataItem.DocumentHeader &&
                                                        dataRow.customerName == row.document.customer.name
                                            }
                                            resultList.add(matchHeader)
                                        }
                                    }
                                    // Trace: with `dataset` [Header Ann, Doc A1 (Ann), Doc A2
                                    // (Ann)] and search "a2", the header list check finds no Ann
                                    // header, so the result becomes [Header Ann, Doc A2].
                                    resultList.add(row)
                                }
                                is DocumentDataItem.DocumentHeader -> {
                                    resultList.add(row)

                                    // All of the customer's documents follow a matching header in
                                    // `dataset` order, whether or not their numbers match the
                                    // search.
                                    val children = dataset.filter { dataRow ->
                                        dataRow is DocumentDataItem.DocumentItem &&
                                                dataRow.document.customer.name == row.customerName
                                    }

                                    resultList.addAll(children)
                                }
                            }
                        }
                    }
                }

                // datasetCopy is set in publishResults, on the UI thread, from this list, so the
                // displayed rows match what was filtered.
                val filterResults = FilterResults()
                // The result may be `dataset` itself or a new list; either way, `publishResults`
                // shows it as is.
                filterResults.values = resultList;
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // The cast relies on `performFiltering` always putting an `ArrayList` in `values`.
                datasetCopy = results?.values as ArrayList<DocumentDataItem>
                (fragment as FragmentDocumentList).setNoItem(itemCount == 0)
                // The whole list is refreshed, because filtering can both add and remove rows at
                // any position.
                notifyDataSetChanged()
            }
        }
    }

    /**
     * With a span count of 2, a header fills a whole row and document cards sit two to a row, so
     * [Header, Doc, Doc, Doc] lays out as three rows.
     */
    fun getLayoutManager(ctx: Context): GridLayoutManager {
        val layoutManager = GridLayoutManager(ctx, 2)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Span sizes follow `datasetCopy` through `getItemViewType`, so they stay correct
                // after filtering.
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
