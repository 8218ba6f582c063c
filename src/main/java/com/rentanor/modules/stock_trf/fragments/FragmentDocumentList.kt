/*
 * Lists documents for a chosen date and time range, grouped under vendor-name headers in a
 * two-column grid. The range defaults to today. onCreateView sets up the views, the adapter, the
 * grid spans, the new-document button and the range dialog. onResume and the dialog callback both
 * call retrieveDocumentList. That method posts the range on the IO dispatcher, then on the UI
 * thread parses the reply into a vendor-keyed map. convertListToData flattens the map into header
 * and item rows, after which the search filter is reapplied and the empty-state frame is toggled.
 * The four range fields are shared state: onCreateView fills them before the first load, and the
 * dialog replaces them.
 */
package com.rentanor.modules.stock_trf.fragments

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
import com.rentanor.modules.stock_trf.activities.ActivityDocumentTrf
import com.rentanor.modules.stock_trf.adapters.DocumentRecyclerViewAdapter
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
 * documentType defaults to STOCK_TRF. It is stamped on every parsed document, shown in the button
 * label and passed to the new-document activity.
 */
class FragmentDocumentList(private val documentType: DocumentType = DocumentType.STOCK_TRF) : BaseFragment() {


    private lateinit var filterRangeText : TextView

    private lateinit var searchText : MaterialEditText
    private lateinit var calendarButton : MaterialCardView
    private lateinit var recyclerView : RecyclerView
    private lateinit var noItemFrame : FrameLayout
    private lateinit var noItemText : TextView
    private lateinit var fab : ExtendedFloatingActionButton

    /**
     * The adapter is built around this list, so rows are cleared and added through the adapter
     * rather than through this field directly.
     */
    private lateinit var documentList : ArrayList<DocumentDataItem>
    private lateinit var recyclerViewAdapter : DocumentRecyclerViewAdapter
    private lateinit var dateSdf : SimpleDateFormat
    private lateinit var timeSdf : SimpleDateFormat

    /**
     * These hold dates as dd/MM/yyyy and times as HH:mm. The request converts only the dates, to
     * yyyy-MM-dd.
     */
    lateinit var startDate: String
    lateinit var startTime: String
    lateinit var endDate: String
    lateinit var endTime: String





    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_search_listing, null)

        filterRangeText = view.findViewById(R.id.filter_range)

        searchText = view.findViewById(R.id.search)
        calendarButton = view.findViewById(R.id.calendar_button)
        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)
        noItemText = view.findViewById(R.id.no_item_text)
        fab = view.findViewById(R.id.fab)

        // Each keystroke refilters the adapter with the whole current search text.
        searchText.doOnTextChange { text, start, before, count ->
            recyclerViewAdapter.filterItem(text.toString())
        }

        documentList = ArrayList()
        recyclerViewAdapter = DocumentRecyclerViewAdapter(this, documentList)

        // There are two spans. With the lookup below, a header followed by three documents lays
        // out as a header row, then two documents, then one document.
        val gridLayoutManager = GridLayoutManager(ctx, 2)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Headers (view type 0) span the full row, items (view type 1) take one column
                return when (recyclerViewAdapter.getItemViewType(position)) {
                    DocumentRecyclerViewAdapter.TYPE_HEADER -> 2
                    DocumentRecyclerViewAdapter.TYPE_ITEM -> 1
                    else -> -1
                }
            }
        }
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.adapter = recyclerViewAdapter

        fab.visibility = View.VISIBLE
        // The label is "New " followed by the type's display name.
        fab.text = "New ${documentType.displayName}"
        // The new document is created in a separate activity. Returning from it resumes this
        // fragment, and onResume reloads the list.
        fab.setOnClickListener {
            val intent = Intent(ctx, ActivityDocumentTrf::class.java)
            intent.putExtra("documentType", documentType)
            startActivity(intent)
        }

        dateSdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        timeSdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        // The default range is today from 00:00 to today at 23:59. Seconds and milliseconds are
        // zeroed, but the time format drops them anyway.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        startDate = dateSdf.format(calendar.time)
        startTime = timeSdf.format(calendar.time)
        // Only the hour and minute change, so endDate formats to the same day as startDate.
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        endDate = dateSdf.format(calendar.time)
        endTime = timeSdf.format(calendar.time)

        calendarButton.setOnClickListener {
            // The dialog opens with the current range. Its callback stores the new values, shows
            // them in the range label and reloads the list.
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
        return view
    }

    fun setNoItem(noItem : Boolean) {
        // The slide from the bottom lasts 100 ms and targets only the empty-state frame. Starting
        // the delayed transition on the frame's parent animates the visibility change on the
        // following line.
        val slide = Slide(Gravity.BOTTOM)
        slide.duration = 100
        slide.addTarget(noItemFrame)
        TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, slide)
        noItemFrame.visibility =  if (noItem) View.VISIBLE else View.GONE
    }

    /**
     * Each map key yields one header followed by its documents. Because the map is a
     * LinkedHashMap, vendors keep the order in which they first appeared. For example, a reply of
     * A1, B1, A2 gives the map {A:[A1,A2], B:[B1]} and the rows Header A, A1, A2, Header B, B1.
     */
    private fun convertListToData(vendorMap: LinkedHashMap<String, ArrayList<Document>>): ArrayList<DocumentDataItem> {
        val dataList = ArrayList<DocumentDataItem>()
        for ((vendorName, documents) in vendorMap) {
            val documentHeader = DocumentDataItem.DocumentHeader(vendorName)
            if (!dataList.contains(documentHeader)) {
                dataList.add(documentHeader)
            }
            for (document in documents) {
                val documentItem = DocumentDataItem.DocumentItem(document)
                dataList.add(documentItem)
            }
        }
        return dataList
    }

    /**
     * The list reloads on every resume, including the first display and any return from another
     * activity.
     */
    override fun onResume() {
        super.onResume()
        retrieveDocumentList()
    }

    /**
     * Passing isSync as true only adds a success toast after a successful load. The adapter is
     * cleared first, so the list stays empty while the request runs.
     */
    private fun retrieveDocumentList(isSync: Boolean = false) {
        activity.loading(true)
        recyclerViewAdapter.clearList()

        val user = handlerFiles.readFile("user", User::class.java)

        val postData = JSONObject()
        postData.put("user_name", user.username)
        // The session token is read from preferences under the key given by the session_token
        // string resource.
        postData.put("session_token", activity.getFromPreference(getString(R.string.session_token)))
        postData.put("user_id", user.id)
        postData.put("start_date", handlerDateTime.convertDateFormat(startDate, "dd/MM/yyyy", "yyyy-MM-dd"))
        postData.put("start_time", startTime)
        postData.put("end_date", handlerDateTime.convertDateFormat(endDate, "dd/MM/yyyy", "yyyy-MM-dd"))
        postData.put("end_time", endTime)

        // If the coroutine ends before assigning these, the completion handler still runs with
        // RESULT_ERROR and empty content, so it takes the error branch.
        var result = HandlerApi.RESULT_ERROR
        var content = ""
        lifecycleScope.launch(Dispatchers.IO) {
            val res = handlerApi.httpPost("document/stock_trf/listing.php", postData)
            result = res.first
            content = res.second
        }.invokeOnCompletion {
            activity.runOnUiThread {
                when(result) {
                    HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> handlerAlert.setToast(content)
                    // An expired session carries its message in the reply's "session" object. The
                    // message is shown, then the host, cast to ActivityMain, handles the expiry.
                    HandlerApi.RESULT_EXPIRED -> {
                        val jsonObject = JSONObject(content)
                        val sessionObject = jsonObject.getJSONObject("session")
                        val message = sessionObject.getString("message")
                        handlerAlert.setToast(message)
                        with (activity as ActivityMain) {
                            sessionExpired()
                        }
                    }
                    HandlerApi.RESULT_SUCCESS -> {
                        val jsonObject = JSONObject(content)
                        val responseJSONArray = jsonObject.getJSONArray("response")
                        // Documents are grouped by vendor_name, not vendor_code, so two vendors
                        // that share a name end up under one header.
                        val vendorMap = LinkedHashMap<String, ArrayList<Document>>()
                        for (index in 0 until responseJSONArray.length()) {
                            val documentJSON = responseJSONArray.getJSONObject(index)

                            val document = Document()
                            document.id = documentJSON.getString("id")
                            document.number = documentJSON.getString("document_no")
                            document.date = documentJSON.getString("document_date")
                            // The type comes from this fragment, not from the reply.
                            document.documentType = documentType

                            val vendor = Vendor()
                            vendor.vendor_code = documentJSON.getString("vendor_code")
                            vendor.vendor_name = documentJSON.getString("vendor_name")
                            document.vendor = vendor

                            val warehouseFrom = Warehouse()
                            warehouseFrom.warehouse_code = documentJSON.getString("warehouse_code_from")
                            document.warehouseFrom = warehouseFrom

                            val warehouseTo = Warehouse()
                            warehouseTo.warehouse_code = documentJSON.getString("warehouse_code_to")
                            document.warehouseTo = warehouseTo

                            // A vendor's list is created the first time that name is seen. Later
                            // documents for the same vendor are appended in reply order.
                            if (!vendorMap.contains(document.vendor.vendor_name)) {
                                vendorMap[document.vendor.vendor_name] = ArrayList()
                            }
                            vendorMap[document.vendor.vendor_name]!!.add(document)
                        }

                        for (item in convertListToData(vendorMap)) {
                            recyclerViewAdapter.addItem(item)
                        }
                        // Reapplying the current search text keeps an active filter in place after
                        // the list is reloaded.
                        recyclerViewAdapter.filterItem(searchText.text)

                        if (isSync) {
                            handlerAlert.setToast("Sync Successful")
                        }
                    }
                }
                // This runs after every branch. After an error or expiry the adapter is still
                // empty from the clear at the start, so the empty-state frame appears.
                setNoItem(recyclerViewAdapter.itemCount == 0)
                activity.loading(false)
            }
        }
    }
}
