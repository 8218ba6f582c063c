/*
 * Fetches the documents of one DocumentType for a date/time range from the server and shows them
 * in a two-column grid grouped under full-width customer headers. onCreateView wires the views,
 * sets the default range to today from 00:00 to 23:59, and lets the filter dialog replace that
 * range and refetch. onResume calls retrieveDocumentList, which posts the user credentials and
 * range on the IO dispatcher. On the UI thread it then groups the reply by customer name, flattens
 * it with convertListToData and feeds the adapter. The four range strings are shared by the dialog
 * callback and the request builder, so onCreateView must run before any fetch.
 */
package com.rentanor.modules.return_order.fragments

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
import androidx.core.view.isVisible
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
import com.rentanor.modules.return_order.activities.ActivityDocument
import com.rentanor.modules.return_order.adapters.DocumentRecyclerViewAdapter
import com.rentanor.profiles.Customer
import com.rentanor.profiles.Document
import com.rentanor.profiles.DocumentDataItem
import com.rentanor.profiles.User
import com.rentanor.views.MaterialEditText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The constructor's documentType sets the FAB label, is passed to ActivityDocument, and is stamped
 * on every Document parsed from the reply.
 */
class FragmentDocumentList(
    private val documentType: DocumentType,
): BaseFragment() {

    /**
     * Starts empty and is handed to the adapter's constructor; rows are later added through the
     * adapter's addItem, not through this list.
     */
    private lateinit var documentList: ArrayList<DocumentDataItem>

    lateinit var filterRangeText: TextView
    /**
     * The range is kept as display strings, dates as dd/MM/yyyy and times as HH:mm; dates are
     * converted to yyyy-MM-dd only when the request is built.
     */
    lateinit var startDate: String
    lateinit var startTime: String
    lateinit var endDate: String
    lateinit var endTime: String

    private lateinit var searchText: MaterialEditText
    private lateinit var calendarButton: MaterialCardView
    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: DocumentRecyclerViewAdapter
    private lateinit var noItemFrame: FrameLayout
    private lateinit var noItemText: TextView
    private lateinit var fab: ExtendedFloatingActionButton

    private lateinit var dateSdf: SimpleDateFormat
    private lateinit var timeSdf: SimpleDateFormat

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_search_listing, null)

        filterRangeText = view.findViewById(R.id.filter_range)
        searchText = view.findViewById(R.id.search)
        calendarButton = view.findViewById(R.id.calendar_button)
        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)
        noItemText = view.findViewById(R.id.no_item_text)
        fab = view.findViewById(R.id.fab)

        // The lambda reads recyclerViewAdapter only when the text changes, by which time it has
        // been assigned below.
        searchText.doOnTextChange { text, _, _, _ -> recyclerViewAdapter.filterItem(text.toString()) }

        documentList = arrayListOf()
        recyclerViewAdapter = DocumentRecyclerViewAdapter(this@FragmentDocumentList, documentList)

        val layoutManager = GridLayoutManager(ctx, 2)
        // Headers take both columns and items one each, so every customer group starts on a new
        // row under its own full-width header.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (recyclerViewAdapter.getItemViewType(position)) {
                    DocumentRecyclerViewAdapter.TYPE_HEADER -> 2; //Span 2
                    DocumentRecyclerViewAdapter.TYPE_ITEM -> 1; //Span (1)
                    else -> -1
                }
            }
        }

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = recyclerViewAdapter

        fab.isVisible = true
        fab.text = "New ${documentType.displayName}"
        fab.setOnClickListener {
            val intent = Intent(ctx, ActivityDocument::class.java)
            // ActivityDocument receives the type under the key "documentType".
            intent.putExtra("documentType", documentType)
            startActivity(intent)
        }

        dateSdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        timeSdf = SimpleDateFormat("HH:mm", Locale.getDefault())

        // Default range starts at midnight today: startTime formats to "00:00" and startDate to
        // today's date.
        val calendar = Calendar.getInstance()
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        startDate = dateSdf.format(calendar.time)
        startTime = timeSdf.format(calendar.time)

        // Seconds and milliseconds stay 0, and only HH:mm is formatted, so the end becomes "23:59"
        // on the same date.
        calendar[Calendar.HOUR_OF_DAY] = 23
        calendar[Calendar.MINUTE] = 59
        endDate = dateSdf.format(calendar.time)
        endTime = timeSdf.format(calendar.time)

        // The dialog opens with the current range; its callback overwrites all four fields, shows
        // the range label and refetches with the new range.
        calendarButton.setOnClickListener { DialogFilter(startDate, startTime, endDate, endTime){
                newStartDate, newStartTime, newEndDate, newEndTime, ->

            startDate = newStartDate
            startTime = newStartTime
            endDate = newEndDate
            endTime = newEndTime
            filterRangeText.text = "[ $startDate $startTime - $endDate $endTime ]"
            filterRangeText.visibility = View.VISIBLE
            retrieveDocumentList()
        }
            .show(fm, "Dialog Filter") }

        calendarButton.isVisible = true

        return view
    }

    /**
     * Slides the empty-state frame in or out from the bottom over 100 ms, animating within its
     * parent.
     */
    fun setNoItem(noItem: Boolean)
    {
        val slide = Slide(Gravity.BOTTOM)
        slide.duration = 100
        slide.addTarget(noItemFrame)
        TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, slide)
        noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
    }

    /**
     * Flattens the grouped map into adapter rows. For {"A":[d1,d2],"B":[d3]} the result is [Header
     * A, d1, d2, Header B, d3]. Map keys are unique, so each customer name yields one header.
     */
    private fun convertListToData(customerMap: LinkedHashMap<String, ArrayList<Document>>): ArrayList<DocumentDataItem> {

        val data = ArrayList<DocumentDataItem>()

        for ((customerName, documents) in customerMap) {

            val header = DocumentDataItem.DocumentHeader(customerName)
            if (!data.contains(header)) {
                data.add(header)
            }

            for (document in documents) {
                val item = DocumentDataItem.DocumentItem(document)
                data.add(item)
            }
        }

        return data
    }

    /**
     * Refetching on every resume makes a document created in ActivityDocument appear when the user
     * comes back.
     */
    override fun onResume() {
        super.onResume()
        retrieveDocumentList()
    }

    private fun retrieveDocumentList(isSync: Boolean = false)
    {
        // The loading indicator is turned off at the end of the UI-thread block, whichever result
        // arrives.
        activity.loading(true)

        // Rows are cleared before the request so that old results are never mixed with the new
        // ones.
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

        // Written on the IO thread and read in the completion handler. If the coroutine ends
        // without assigning them, the defaults give the error branch with empty content.
        var result = HandlerApi.RESULT_ERROR
        var content = ""

        this@FragmentDocumentList.lifecycleScope.launch(Dispatchers.IO) {
            handlerApi.httpPost("document/return_order/listing.php", postData).apply {
                result = this.first
                content = this.second
            }
        }.invokeOnCompletion {

            // The completion handler can run off the main thread, so the view and adapter updates
            // are posted to the UI thread.
            activity.runOnUiThread {

                when (result) {
                    HandlerApi.RESULT_ERROR,

                    HandlerApi.RESULT_NO_NETWORK,
                    -> {

                        handlerAlert.setToast(content)
                    }

                    // On an expired session the body is expected to carry session.message; that
                    // message is shown before ActivityMain handles the expiry.
                    HandlerApi.RESULT_EXPIRED -> {

                        val jsonObject = JSONObject(content)

                        val message = jsonObject.getJSONObject("session").getString("message")
                        handlerAlert.setToast(message)

                        (activity as ActivityMain).sessionExpired()
                    }

                    HandlerApi.RESULT_SUCCESS -> {

                        val jsonObject = JSONObject(content)

                        val responseJSONArray = jsonObject.getJSONArray("response")

                        // LinkedHashMap keeps customers in the order of their first appearance and
                        // groups documents that are not adjacent. For example, a reply [A1, B1,
                        // A2] becomes A:[A1, A2], B:[B1].
                        val customerMap = LinkedHashMap<String, ArrayList<Document>>()

                        for (i in 0 until responseJSONArray.length()) {

                            val documentJSON = responseJSONArray.getJSONObject(i)

                            val document = Document()
                            document.id = documentJSON.getString("id")
                            document.number = documentJSON.getString("document_no")
                            document.date = documentJSON.getString("document_date")
                            document.documentType = documentType

                            val customer = Customer()

                            customer.code = documentJSON.getString("customer_code")
                            customer.name = documentJSON.getString("customer_name")

                            document.customer = customer

                            // Grouping uses the customer name, not the code, so entries with the
                            // same name share one header.
                            if (!customerMap.containsKey(document.customer.name)) {
                                customerMap[document.customer.name] = arrayListOf()
                            }

                            customerMap[document.customer.name]!!.add(document)
                        }

                        val dataList = convertListToData(customerMap)

                        for (data in dataList) {

                            recyclerViewAdapter.addItem(data)
                        }

                        // isSync only adds a confirmation toast; the list is rebuilt the same way
                        // either way.
                        if (isSync) {

                            handlerAlert.setToast("Sync Successful")
                        }
                    }
                }

                // Runs after every branch, so the empty state also shows after an error or an
                // expired session, when the adapter stays cleared.
                setNoItem(recyclerViewAdapter.itemCount == 0)

                activity.loading(false)
            }
        }
    }
}
