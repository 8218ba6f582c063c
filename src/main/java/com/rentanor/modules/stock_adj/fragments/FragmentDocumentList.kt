/*
 * Shows documents fetched from a server for a date-time range in a two-column grid, grouped under
 * vendor-name header rows, with text search and a button that opens an activity to create a new
 * document. onCreateView inflates the layout, builds the adapter over an empty list and defaults
 * the range to today from 00:00 to 23:59. onResume and the filter dialog's callback both call
 * retrieveDocumentList. That method posts the range and session details from an IO coroutine, then
 * on the UI thread turns the JSON into Document objects grouped by vendor name and flattens them
 * into rows with convertListToData. It then reapplies the search text and shows or hides the
 * empty-state frame. The four range strings are shared state: onCreateView sets them, and
 * retrieveDocumentList reads them.
 */
package com.rentanor.modules.stock_adj.fragments

import android.content.Intent
import android.os.Bundle
import android.transition.Slide
import android.transition.Transition
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.rentanor.R
import com.rentanor.enums.DocumentType
import com.rentanor.handlers.HandlerApi
import com.rentanor.main.activities.ActivityMain
import com.rentanor.main.dialogs.DialogFilter
import com.rentanor.main.fragments.BaseFragment
import com.rentanor.modules.stock_adj.activities.ActivityDocumentAdj
import com.rentanor.modules.stock_adj.adapters.DocumentRecyclerViewAdapter
import com.rentanor.profiles.Document
import com.rentanor.profiles.DocumentDataItem
import com.rentanor.profiles.User
import com.rentanor.profiles.Vendor
import com.rentanor.profiles.Warehouse
import com.rentanor.views.MaterialEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * documentType sets the floating button's label, is passed on to the creation activity, and is
 * stamped onto every Document built from the response.
 */
class FragmentDocumentList(private val documentType: DocumentType = DocumentType.STOCK_ADJ): BaseFragment() {

    private lateinit var filterRangeText: TextView
    /**
     * These four strings hold dates as dd/MM/yyyy and times as HH:mm; retrieveDocumentList
     * converts only the dates, to yyyy-MM-dd, before sending them.
     */
    lateinit var startDate: String
    lateinit var startTime: String
    lateinit var endDate: String
    lateinit var endTime: String
    private lateinit var dateSdf: SimpleDateFormat
    private lateinit var timeSdf: SimpleDateFormat

    private lateinit var calendarButton: MaterialCardView
    private lateinit var searchText: MaterialEditText
    private lateinit var recyclerView: RecyclerView
    private lateinit var noItemFrame: FrameLayout
    private lateinit var noItemText: TextView
    private lateinit var fab: ExtendedFloatingActionButton

    private lateinit var recyclerViewAdapter: DocumentRecyclerViewAdapter
    /**
     * Rows reach this list only through the adapter's addItem and clearList calls, not through
     * direct edits here.
     */
    private lateinit var documentList: ArrayList<DocumentDataItem>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val viewLayout = inflater.inflate(R.layout.fragment_search_listing, null)
        filterRangeText = viewLayout.findViewById(R.id.filter_range)
        searchText = viewLayout.findViewById(R.id.search)
        calendarButton = viewLayout.findViewById(R.id.calendar_button)
        recyclerView = viewLayout.findViewById(R.id.recycler_view)
        noItemFrame = viewLayout.findViewById(R.id.no_item_frame)
        noItemText = viewLayout.findViewById(R.id.no_item_text)
        fab = viewLayout.findViewById(R.id.fab)

        // The lambda reads recyclerViewAdapter only when the text changes, which happens after the
        // adapter is assigned below.
        searchText.doOnTextChange { text, _, _, _ ->
            recyclerViewAdapter.filterItem(text.toString())
        }

        documentList = arrayListOf()
        recyclerViewAdapter = DocumentRecyclerViewAdapter(this, documentList)
        val layoutManager = GridLayoutManager(ctx, 2)
        // headers span the full width, items take one column
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (recyclerViewAdapter.getItemViewType(position)) {
                    DocumentRecyclerViewAdapter.TYPE_HEADER -> 2
                    DocumentRecyclerViewAdapter.TYPE_ITEM -> 1
                    else -> -1
                }
            }

        }
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = recyclerViewAdapter

        fab.visibility = View.VISIBLE
        // The label is "New " followed by the type's display name.
        fab.text = "New ${documentType.displayName}"
        fab.setOnClickListener {
            val intent = Intent(ctx, ActivityDocumentAdj::class.java)
            intent.putExtra("documentType", documentType)
            startActivity(intent)
        }

        // date filter
        dateSdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        timeSdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        val calendar = Calendar.getInstance()

        // Zeroing the fields gives the start of the current day, so the default range opens at
        // 00:00 of today.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        startDate = dateSdf.format(calendar.time)
        startTime = timeSdf.format(calendar.time)

        // The same calendar day is reused, so the default end is 23:59 of the same date as the
        // start; seconds stay zero and are dropped by the HH:mm format anyway.
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        endDate = dateSdf.format(calendar.time)
        endTime = timeSdf.format(calendar.time)

        calendarButton.setOnClickListener {
            // The dialog gets the current range and, on confirm, the callback replaces all four
            // values, shows the range as "[ start date start time - end date end time ]", and
            // reloads the list.
            DialogFilter(startDate, startTime, endDate, endTime) { newStartDate, newStartTime, newEndDate, newEndTime ->
                startDate = newStartDate
                startTime = newStartTime
                endDate = newEndDate
                endTime = newEndTime
                filterRangeText.text = "[ $startDate $startTime - $endDate $endTime ]"
                filterRangeText.visibility = View.VISIBLE
                retrieveDocumentList()

            }.show(fm, "Dialog Filter")
        }
        calendarButton.visibility = View.VISIBLE

        return viewLayout
    }

    /**
     * Shows or hides the empty-state frame; retrieveDocumentList calls it once every request
     * finishes.
     */
    fun setNoItem(noItem: Boolean) {
        val trans: Transition = Slide(Gravity.BOTTOM)
        trans.duration = 100L
        trans.addTarget(noItemFrame)
        // Starting a delayed transition on the parent makes the visibility change below slide in
        // or out from the bottom over 100 ms, limited to noItemFrame.
        TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, trans)
        noItemFrame.visibility = if (noItem) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Flattens the vendor map into adapter rows: each key gives one header, followed by that key's
     * documents in order. For example, {A: [d1, d2], B: [d3]} becomes [Header A, d1, d2, Header B,
     * d3]. An empty map gives an empty list.
     */
    private fun convertListToData(vendorMap: LinkedHashMap<String, ArrayList<Document>>): ArrayList<DocumentDataItem> {
        val dataList = arrayListOf<DocumentDataItem>()

        for (entry in vendorMap) {
            val documentHeader = DocumentDataItem.DocumentHeader(
                entry.key
            )
            if (!dataList.contains(documentHeader)) {
                dataList.add(documentHeader)
            }
            for (document in entry.value) {
                val documentItem = DocumentDataItem.DocumentItem(
                    document
                )
                dataList.add(documentItem)
            }
        }

        return dataList
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume means documents created in ActivityDocumentAdj appear after
        // returning to this screen.
        retrieveDocumentList()
    }

    /**
     * isSync only adds a success toast; the data handling is the same either way.
     */
    private fun retrieveDocumentList(isSync: Boolean = false) {
        activity.loading(true)

        // The list is cleared before the request, so old rows vanish while loading and stay gone
        // if the request fails.
        recyclerViewAdapter.clearList()

        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject().apply {
            put("user_name", user.username)
            put("session_token", activity.getFromPreference(getString(R.string.session_token)))
            put("user_id", user.id)
            put("start_date", handlerDateTime.convertDateFormat(startDate, "dd/MM/yyyy", "yyyy-MM-dd"))
            put("start_time", startTime)
            put("end_date", handlerDateTime.convertDateFormat(endDate, "dd/MM/yyyy", "yyyy-MM-dd"))
            put("end_time", endTime)
        }

        // These defaults are what the completion handler sees if the coroutine ends without
        // assigning them, which leads it into the error branch.
        var result = HandlerApi.RESULT_ERROR
        var content = ""
        lifecycleScope.launch(Dispatchers.IO) {
            val response = handlerApi.httpPost("document/stock_adj/listing.php", postData)
            result = response.first
            content = response.second
        }.invokeOnCompletion {
            activity.runOnUiThread {
                when (result) {
                    HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> {
                        handlerAlert.setToast(content)
                    }
                    HandlerApi.RESULT_EXPIRED -> {
                        // An expired session carries its message under session.message; after
                        // showing it, the host activity is treated as ActivityMain to handle the
                        // expiry.
                        val message = JSONObject(content).getJSONObject("session").getString( "message")
                        handlerAlert.setToast(message)
                        (activity as ActivityMain).sessionExpired()
                    }
                    HandlerApi.RESULT_SUCCESS -> {
                        val jsonResponse = JSONObject(content)
                        val resJSONArr = jsonResponse.getJSONArray("response")

                        // A linked map keeps vendors in the order they first appear in the
                        // response. Grouping is by vendor_name, so vendors with the same name
                        // share one header.
                        val vendorMap = linkedMapOf<String, ArrayList<Document>>()
                        for (i in 0 until resJSONArr.length()) {
                            val itemJSON = resJSONArr.getJSONObject(i)
                            val document = Document()
                            document.id = itemJSON.getString( "id")
                            document.number = itemJSON.getString( "document_no")
                            document.date = itemJSON.getString( "document_date")
                            document.documentType = documentType

                            val vendor = Vendor()
                            vendor.vendor_code = itemJSON.getString( "vendor_code")
                            vendor.vendor_name = itemJSON.getString( "vendor_name")
                            document.vendor = vendor

                            val warehouse = Warehouse()
                            warehouse.warehouse_code = itemJSON.getString( "warehouse_code")
                            document.warehouse = warehouse

                            // The vendor's list is created on first sight; the !! after this
                            // relies on that step.
                            if (!vendorMap.containsKey(document.vendor.vendor_name)) {
                                vendorMap[document.vendor.vendor_name] = arrayListOf()
                            }
                            vendorMap[document.vendor.vendor_name]!!.add(document)
                        }

                        for (dataItem in convertListToData(vendorMap)) {
                            recyclerViewAdapter.addItem(dataItem)
                        }
                        // Reapplying the current search text keeps the filter in effect after a
                        // reload.
                        recyclerViewAdapter.filterItem(searchText.text)

                        if (isSync) {
                            handlerAlert.setToast("Sync Successful")
                        }
                    }
                }
                // This runs after every result branch, so the loading indicator is always cleared.
                // After an error the cleared list has zero items, so the empty-state frame is
                // shown.
                setNoItem(recyclerViewAdapter.itemCount == 0)
                activity.loading(false)
            }
        }
    }
}
