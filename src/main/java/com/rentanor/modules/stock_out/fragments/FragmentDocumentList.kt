/*
 * Lists stock-out documents of one DocumentType that the server returns for a date and time range,
 * grouped by vendor name under header rows in a two-column grid. onCreateView wires the views,
 * sets the default range to today from 00:00 to 23:59, and hooks up the search field, the calendar
 * dialog and the FAB. onResume and every confirmed range call retrieveDocumentList. That method
 * clears the adapter and posts the range on an IO coroutine, then on the UI thread parses the
 * response into a vendor-keyed LinkedHashMap, flattens it with convertListToData and feeds the
 * adapter. The range fields are kept as dd/MM/yyyy and HH:mm strings and shared by the dialog, the
 * range label and the request.
 */
package com.rentanor.modules.stock_out.fragments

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
import com.rentanor.modules.stock_out.activities.ActivityDocumentOut
import com.rentanor.modules.stock_out.adapters.DocumentRecyclerViewAdapter
import com.rentanor.profiles.Document
import com.rentanor.profiles.DocumentDataItem
import com.rentanor.profiles.User
import com.rentanor.profiles.Vendor
import com.rentanor.profiles.Warehouse
import com.rentanor.views.MaterialEditText
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * This fragment provides appropriate format of listing for
 * stock out documents.
 */
class FragmentDocumentList (private val documentType: DocumentType): BaseFragment() {
    /** @property [recyclerView] recycler view for this layout*/
    private lateinit var recyclerView: RecyclerView

    /** @property [recyclerViewAdapter] recycler view adapter assigned*/
    private lateinit var recyclerViewAdapter: DocumentRecyclerViewAdapter

    /** @property [startDate] start date of the filter range*/
    internal lateinit var startDate: String

    /** @property [endDate] end date of the filter range*/
    internal lateinit var endDate: String

    /** @property [startTime] start time of the filter range*/
    internal lateinit var startTime: String

    /** @property [endTime] end time of the filter range*/
    internal lateinit var endTime: String

    /** @property [dateSdf] simple date formatter for dd/MM/yyyy date*/
    private lateinit var dateSdf: SimpleDateFormat

    /** @property [timeSdf] simple date formatter for HH:mm time*/
    private lateinit var timeSdf: SimpleDateFormat

    /** @property [filterRangeText] text view showing the current filter range applied*/
    internal lateinit var filterRangeText: TextView

    /** @property [searchText] text field for filtering the listed items*/
    private lateinit var searchText: MaterialEditText

    /** @property [calendarButton] button for adjusting date range*/
    private lateinit var calendarButton: MaterialCardView

    /** @property [noItemFrame] frame shown when there's no item*/
    private lateinit var noItemFrame: FrameLayout

    /** @property [noItemText] text shown when there's no item*/
    private lateinit var noItemText: TextView

    /** @property [fab] fab button for adding new stock outs*/
    private lateinit var fab: ExtendedFloatingActionButton

    /** @property [documentList] ArrayList of DocumentDataItem shown to user*/
    private lateinit var documentList: ArrayList<DocumentDataItem>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_search_listing, null)
        filterRangeText = view.findViewById(R.id.filter_range)
        searchText = view.findViewById(R.id.search)
        calendarButton = view.findViewById(R.id.calendar_button)

        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)
        noItemText = view.findViewById(R.id.no_item_text)
        fab = view.findViewById(R.id.fab)

        // The listener uses recyclerViewAdapter, which is only assigned further down; this works
        // because the lambda runs on later text changes, not while it is being registered.
        searchText.doOnTextChange { text, _, _, _ ->
            recyclerViewAdapter.filterItem(text.toString())
        }

        // Starts empty; rows arrive later through the adapter's addItem calls in
        // retrieveDocumentList.
        documentList = ArrayList()

        recyclerViewAdapter = DocumentRecyclerViewAdapter(this, documentList)
        val manager = GridLayoutManager(ctx, 2)
        // Headers span both grid columns and items take one each, so every vendor header starts a
        // full-width row with its documents paired beneath it.
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (recyclerViewAdapter.getItemViewType(position)) {
                    DocumentRecyclerViewAdapter.TYPE_HEADER -> 2
                    DocumentRecyclerViewAdapter.TYPE_ITEM -> 1
                    else -> -1
                }
            }
        }
        recyclerView.layoutManager = manager
        recyclerView.adapter = recyclerViewAdapter

        fab.visibility = View.VISIBLE
        // Labels the button with the type's displayName, so a type shown as "X" reads "New X".
        fab.text = "New ${documentType.displayName}"
        // Opens the creation screen for this fragment's document type; onResume reloads the list
        // when this fragment resumes afterwards.
        fab.setOnClickListener {
            val intent = Intent(ctx, ActivityDocumentOut::class.java)
            intent.putExtra("documentType", documentType)
            startActivity(intent)
        }

        dateSdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        timeSdf = SimpleDateFormat("HH:mm", Locale.getDefault())

        // Builds the default range of today only: midnight gives startDate as today's dd/MM/yyyy
        // and startTime "00:00".
        val current = Calendar.getInstance()
        current[Calendar.HOUR_OF_DAY] = 0
        current[Calendar.MINUTE] = 0
        current[Calendar.SECOND] = 0
        current[Calendar.MILLISECOND] = 0
        startDate = dateSdf.format(current.time)
        startTime = timeSdf.format(current.time)
        // Same calendar day, so endDate equals startDate and endTime becomes "23:59"; seconds and
        // milliseconds stay zero.
        current[Calendar.HOUR_OF_DAY] = 23
        current[Calendar.MINUTE] = 59
        endDate = dateSdf.format(current.time)
        endTime = timeSdf.format(current.time)

        // The dialog starts from the current range and calls back with four new strings; the
        // callback stores them, shows them in the label as "[ startDate startTime - endDate
        // endTime ]" and fetches again.
        calendarButton.setOnClickListener {
            val onRangeSelected: (String, String, String, String) -> Unit = { newStartDate, newStartTime, newEndDate, newEndTime ->
                startDate = newStartDate
                startTime = newStartTime
                endDate = newEndDate
                endTime = newEndTime
                filterRangeText.text = "[ $startDate $startTime - $endDate $endTime ]"
                filterRangeText.visibility = View.VISIBLE
                retrieveDocumentList()
            }
            val dialogFilter = DialogFilter(startDate, startTime, endDate, endTime, onRangeSelected)
            dialogFilter.show(fm, "Dialog Filter")
        }
        calendarButton.visibility = View.VISIBLE

        return view
    }

    /**
     * sets transition for changing the visibility of the no item frame
     *
     * @param noItem whether to show the no item frame or not
     */
    fun setNoItem(noItem: Boolean) {
        // A 100 ms slide from the bottom, applied only to the empty-state frame.
        val transition = Slide(Gravity.BOTTOM)
        transition.duration = 100
        transition.addTarget(noItemFrame)

        val parent = noItemFrame.parent as ViewGroup
        // beginDelayedTransition must come before the visibility change so the change is captured
        // and animated.
        TransitionManager.beginDelayedTransition(parent, transition)
        noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
    }

    /**
     * gets all document objects and create document item objects
     *
     * @param vendorMap a linked hash map with their vendor name as the key
     * @return ArrayList of DocumentDataItem
     */
    private fun convertListToData(
        vendorMap: LinkedHashMap<String, ArrayList<Document>>
    ): ArrayList<DocumentDataItem> {
        // LinkedHashMap keys are unique, so each vendor name yields one header, in the order
        // vendors first appeared in the response. For example, documents d1 (vendor A), d2 (B) and
        // d3 (A) become [A header, d1, d3, B header, d2].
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
        // Runs on every resume, including the first display after onCreateView, so the list
        // reflects the current range each time the fragment returns.
        retrieveDocumentList()
    }

    /**
     * retrieves all stock out documents from server and adds to list
     *
     * @param isSync whether this request should display a toast
     */
    private fun retrieveDocumentList(isSync: Boolean = false) {
        // Turns the loading indicator on; the UI-thread completion block turns it off after
        // handling any of the listed results.
        activity.loading(true)

        // Clears old rows before the request, so rows from a previous range are never mixed with
        // the new response.
        recyclerViewAdapter.clearList()

        val user = handlerFiles.readFile("user", User::class.java)

        val postData = JSONObject()
        postData.put("user_name", user.username)
        postData.put("session_token", activity.getFromPreference(getString(R.string.session_token)))
        postData.put("user_id", user.id)
        // The range is held in dd/MM/yyyy but sent to the server as yyyy-MM-dd; times are sent
        // unchanged as HH:mm.
        postData.put("start_date", handlerDateTime.convertDateFormat(startDate, "dd/MM/yyyy", "yyyy-MM-dd"))
        postData.put("start_time", startTime)
        postData.put("end_date", handlerDateTime.convertDateFormat(endDate, "dd/MM/yyyy", "yyyy-MM-dd"))
        postData.put("end_time", endTime)

        // These are written on the IO thread and read in the completion handler; if the coroutine
        // ends before assigning them, the error branch runs with empty content.
        var result = HandlerApi.RESULT_ERROR
        var content = ""
        lifecycleScope.launch(Dispatchers.IO) {
            val res = handlerApi.httpPost("document/stock_out/listing.php", postData)
            result = res.first
            content = res.second
        }.invokeOnCompletion {
            // invokeOnCompletion may run on a background thread, so all view and adapter work is
            // posted to the UI thread.
            activity.runOnUiThread {
                when (result) {
                    HandlerApi.RESULT_ERROR, HandlerApi.RESULT_NO_NETWORK -> {
                        handlerAlert.setToast(content)
                    }
                    // An expired session carries its message under "session.message"; after the
                    // toast, the host activity is cast to ActivityMain to end the session.
                    HandlerApi.RESULT_EXPIRED -> {
                        val jsonObject = JSONObject(content)
                        val sessionObject: JSONObject = jsonObject.getJSONObject("session")
                        handlerAlert.setToast(sessionObject.getString("message"))
                        (activity as ActivityMain).sessionExpired()
                    }
                    HandlerApi.RESULT_SUCCESS -> {
                        // org.json getString throws when a key is missing, so each element must
                        // have id, document_no, document_date, vendor_code, vendor_name and
                        // warehouse_code.
                        val responseJSONArray = JSONObject(content).getJSONArray("response")
                        val vendorMap: LinkedHashMap<String, ArrayList<Document>> = LinkedHashMap()
                        val size = responseJSONArray.length()
                        for (i in 0 until size) {
                            val documentJSON = responseJSONArray.getJSONObject(i)
                            val document = Document()
                            document.id = documentJSON.getString("id")
                            document.number = documentJSON.getString("document_no")
                            document.date = documentJSON.getString("document_date")
                            // The type comes from this fragment, not from the response.
                            document.documentType = documentType
                            val vendor = Vendor()
                            vendor.vendor_code = documentJSON.getString("vendor_code")
                            vendor.vendor_name = documentJSON.getString("vendor_name")
                            document.vendor = vendor

                            val warehouse = Warehouse()
                            warehouse.warehouse_code = documentJSON.getString("warehouse_code")
                            document.warehouse = warehouse

                            // Grouping is by vendor_name, not vendor_code, so two vendors with the
                            // same name share one header.
                            if (!vendorMap.containsKey(document.vendor.vendor_name)) {
                                vendorMap[document.vendor.vendor_name] = ArrayList()
                            }
                            vendorMap[document.vendor.vendor_name]!!.add(document)
                        }
                        // Converts the grouped map into the flat header/item sequence the grid
                        // layout expects.
                        val items = convertListToData(vendorMap)
                        for (item in items) recyclerViewAdapter.addItem(item)
                        // The success toast appears only when the caller passes isSync as true;
                        // the default call stays silent.
                        if (isSync) handlerAlert.setToast("Sync Successful")
                    }
                }
                // Runs after every result branch, so the empty-state frame follows the adapter's
                // item count whether or not the request succeeded.
                setNoItem(recyclerViewAdapter.itemCount == 0)
                activity.loading(false)
            }
        }
    }
}
