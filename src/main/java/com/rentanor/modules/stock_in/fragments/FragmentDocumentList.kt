/*
 * Shows a searchable two-column list of stock-in documents of one document type, grouped under
 * vendor-name headers, for a chosen date and time window. onCreateView wires the views, sets the
 * default window to the current day and opens the filter dialog from the calendar button. onResume
 * and each confirmed filter call retrieveDocumentList, which clears the adapter and posts the
 * user, session token and window to the listing endpoint on the IO dispatcher. On completion it
 * moves to the UI thread, groups the returned documents by vendor name in first-seen order and
 * flattens them into header and item rows for the adapter. setNoItem then shows or hides the
 * empty-state frame.
 */
package com.rentanor.modules.stock_in.fragments

import android.content.Intent
import android.os.Bundle
import android.transition.Slide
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
import com.rentanor.modules.stock_in.activities.ActivityDocument
import com.rentanor.modules.stock_in.adapters.DocumentRecyclerViewAdapter
import com.rentanor.profiles.Document
import com.rentanor.profiles.DocumentDataItem
import com.rentanor.profiles.User
import com.rentanor.profiles.Vendor
import com.rentanor.profiles.Warehouse
import com.rentanor.views.MaterialEditText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * documentType is fixed for the fragment's life: it labels the FAB, is passed to the new-document
 * screen and is stamped on every parsed Document.
 */
class FragmentDocumentList(private val documentType: DocumentType) : BaseFragment() {
    private lateinit var filterRangeText: TextView
    private lateinit var searchText: MaterialEditText
    private lateinit var calendarButton: MaterialCardView

    private lateinit var recyclerView: RecyclerView
    private lateinit var noItemFrame: FrameLayout
    private lateinit var noItemText: TextView
    private lateinit var fab: ExtendedFloatingActionButton

    private lateinit var dateSdf: SimpleDateFormat
    private lateinit var timeSdf: SimpleDateFormat

    /**
     * These four hold the filter window as dd/MM/yyyy and HH:mm text; the dates are converted to
     * yyyy-MM-dd only when building a request, while the times are sent as they are.
     */
    internal lateinit var startDate: String
    internal lateinit var startTime: String
    internal lateinit var endDate: String
    internal lateinit var endTime: String

    /**
     * The same list instance is handed to the adapter; rows are added through
     * recyclerViewAdapter.addItem, not by writing to this list.
     */
    private lateinit var documentList: ArrayList<DocumentDataItem>
    private lateinit var recyclerViewAdapter: DocumentRecyclerViewAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_search_listing, null)

        filterRangeText = view.findViewById(R.id.filter_range)
        searchText = view.findViewById(R.id.search)
        calendarButton = view.findViewById(R.id.calendar_button)
        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)
        noItemText = view.findViewById(R.id.no_item_text)
        fab = view.findViewById(R.id.fab)

        // The lambda reads recyclerViewAdapter only when the text changes, so the adapter assigned
        // a few lines below is in place before it runs.
        searchText.doOnTextChange { text, _, _, _ -> recyclerViewAdapter.filterItem(text.toString()) }

        documentList = ArrayList()
        recyclerViewAdapter = DocumentRecyclerViewAdapter(this@FragmentDocumentList, documentList)
        // The span count of 2 must match the header span of 2 below, so that each header fills
        // exactly one row.
        val layoutManager = GridLayoutManager(ctx, 2)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Headers span the full row, document items take one column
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
        fab.text = "New ${documentType.displayName}"
        fab.setOnClickListener {
            // The document type goes under the "documentType" extra, so the new-document screen
            // opens for the same type this list shows.
            startActivity(Intent(ctx, ActivityDocument::class.java).putExtra("documentType", documentType))
        }

        dateSdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        timeSdf = SimpleDateFormat("HH:mm", Locale.getDefault())

        val calendar = Calendar.getInstance()

        // Zeroing the time fields gives today at midnight: opened at 14:37, startTime becomes
        // "00:00" on today's date.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        startDate = dateSdf.format(calendar.time)
        startTime = timeSdf.format(calendar.time)

        // The same calendar is reused, so endDate equals startDate and endTime is "23:59"; seconds
        // are not reset, but the HH:mm format drops them anyway.
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        endDate = dateSdf.format(calendar.time)
        endTime = timeSdf.format(calendar.time)

        calendarButton.setOnClickListener {
            // The dialog starts from the current window. On confirm, all four fields are replaced
            // and the label is shown as "[ dd/MM/yyyy HH:mm - dd/MM/yyyy HH:mm ]" before
            // refetching. The label stays hidden until the first confirm.
            DialogFilter(startDate, startTime, endDate, endTime, { newStartDate, newStartTime, newEndDate, newEndTime ->
                startDate = newStartDate
                startTime = newStartTime
                endDate = newEndDate
                endTime = newEndTime
                filterRangeText.text = StringBuilder().append("[ ").append(startDate).append(" ").append(startTime).append(" - ").append(endDate).append(" ").append(endTime).append(" ]")
                filterRangeText.visibility = View.VISIBLE
                retrieveDocumentList()
            }).show(fm, "Dialog Filter")
        }
        calendarButton.visibility = View.VISIBLE

        return view
    }

    fun setNoItem(noItem: Boolean) {
        // The delayed transition must begin before the visibility change so that the frame slides
        // in or out from the bottom over 100 ms; only noItemFrame is animated.
        TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, Slide(Gravity.BOTTOM).apply {
            duration = 100
            addTarget(noItemFrame)
        })
        noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
    }

    /**
     * Each map key becomes one header followed by its documents. For example, vendor A with two
     * documents and vendor B with one give five rows: A, A1, A2, B, B1.
     */
    private fun convertListToData(vendorMap: LinkedHashMap<String, ArrayList<Document>>): ArrayList<DocumentDataItem> {
        val dataList = ArrayList<DocumentDataItem>()
        for ((vendorName, documents) in vendorMap) {
            val documentHeader = DocumentDataItem.DocumentHeader(vendorName)
            if (!dataList.contains(documentHeader))
                dataList.add(documentHeader)
            for (document in documents) {
                val documentItem = DocumentDataItem.DocumentItem(document)
                dataList.add(documentItem)
            }
        }
        return dataList
    }

    override fun onResume() {
        super.onResume()
        // Refetching on every resume reloads the list after returning from the new-document
        // screen.
        retrieveDocumentList()
    }

    /**
     * isSync only adds a success toast; each call shown here uses the default false.
     */
    private fun retrieveDocumentList(isSync: Boolean = false) {
        activity.loading(true)
        // Clearing first removes stale rows while the request is in flight.
        recyclerViewAdapter.clearList()

        val user = handlerFiles.readFile("user", User::class.java)

        val postData = JSONObject()
        postData.put("user_name", user.username)
        postData.put("session_token", activity.getFromPreference(getString(R.string.session_token)))

        postData.put("user_id", user.id)
        postData.put("start_date", handlerDateTime.convertDateFormat(startDate, "dd/MM/yyyy", "yyyy-MM-dd"))
        postData.put("start_time", startTime)
        postData.put("end_date", handlerDateTime.convertDateFormat(endDate, "dd/MM/yyyy", "yyyy-MM-dd"))
        postData.put("end_time", endTime)

        // These defaults mean that a coroutine ending without a response falls into the error
        // branch.
        var result = HandlerApi.RESULT_ERROR
        var content = ""

        // invokeOnCompletion is not bound to the main thread, which is why the result handling is
        // posted through runOnUiThread.
        lifecycleScope.launch(Dispatchers.IO) {
            handlerApi.httpPost("document/stock_in/listing.php", postData).apply {
                result = first
                content = second
            }
        }.invokeOnCompletion {
            activity.runOnUiThread {
                when (result) {
                    HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> handlerAlert.setToast(content)
                    HandlerApi.RESULT_EXPIRED -> {
                        // On an expired session, the message is read from the session object
                        // before ActivityMain handles the expiry.
                        handlerAlert.setToast(JSONObject(content).getJSONObject("session").getString("message"))
                        (activity as ActivityMain).sessionExpired()
                    }

                    HandlerApi.RESULT_SUCCESS -> {
                        // getJSONArray and getString throw JSONException when a key is missing, so
                        // each listed field must be present in every entry.
                        val responseJSONArray = JSONObject(content).getJSONArray("response")
                        val vendorMap = LinkedHashMap<String, ArrayList<Document>>()

                        for (i in 0 until responseJSONArray.length()) {
                            val documentJSON = responseJSONArray.getJSONObject(i)

                            val document = Document()
                            document.id = documentJSON.getString("id")
                            document.number = documentJSON.getString("document_no")
                            document.date = documentJSON.getString("document_date")
                            document.documentType = documentType

                            val vendor = Vendor()
                            vendor.vendor_code = documentJSON.getString("vendor_code")
                            vendor.vendor_name = documentJSON.getString("vendor_name")
                            document.vendor = vendor

                            val warehouse = Warehouse()
                            warehouse.warehouse_code = documentJSON.getString("warehouse_code")
                            document.warehouse = warehouse

                            // Grouping is by vendor_name alone: two vendors with different codes
                            // but the same name share one header.
                            if (!vendorMap.containsKey(document.vendor.vendor_name))
                                vendorMap[document.vendor.vendor_name] = ArrayList()
                            vendorMap[document.vendor.vendor_name]!!.add(document)

                        }

                        val dataList = convertListToData(vendorMap)
                        for (dataItem in dataList)
                            recyclerViewAdapter.addItem(dataItem)

                        // The sync toast appears only after a successful response.
                        if (isSync)
                            handlerAlert.setToast("Sync Successful")
                    }

                    else -> null
                }

                // This runs for every outcome; because the adapter was cleared at the start, an
                // error or an expired session also shows the empty state.
                setNoItem(recyclerViewAdapter.itemCount == 0)

                activity.loading(false)
            }
        }
    }
}
