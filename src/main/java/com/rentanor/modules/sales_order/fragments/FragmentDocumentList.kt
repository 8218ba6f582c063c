/*
 * Shows a two-column grid of one document type, grouped under customer-name headers and limited to
 * a date-time range and a search box. onCreateView wires the views, the adapter and the
 * new-document button, and sets a default range of today from 00:00 to 23:59. onResume calls
 * retrieveDocumentList, and so does every range chosen in DialogFilter. That method clears the
 * adapter and posts the user, the session token and the range on the IO dispatcher. Back on the UI
 * thread it groups the response by customer name, flattens the groups into header and item rows
 * through convertListToData, and toggles the empty-state frame.
 */
package com.rentanor.modules.sales_order.fragments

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
import com.rentanor.modules.sales_order.activities.ActivityDocument
import com.rentanor.modules.sales_order.adapters.DocumentRecyclerViewAdapter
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

// The type defaults to the one this list shows, so the system can rebuild the fragment through its
// no-argument constructor.
class FragmentDocumentList(private val documentType: DocumentType = DocumentType.SALES_ORDER) : BaseFragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var noItemFrame: FrameLayout
    private lateinit var noItemText: TextView
    /**
     * Handed to the adapter when it is built; rows arrive later through the adapter's addItem, not
     * through this list.
     */
    private lateinit var documentList: ArrayList<DocumentDataItem>
    private lateinit var recyclerViewAdapter: DocumentRecyclerViewAdapter
    private lateinit var fab: ExtendedFloatingActionButton
    lateinit var filterRangeText: TextView
    private lateinit var searchText: MaterialEditText
    private lateinit var calendarButton: MaterialCardView
    /**
     * Dates are held as dd/MM/yyyy and times as HH:mm, the formats DialogFilter receives and
     * returns; dates are converted only when the request is built.
     */
    lateinit var startDate: String
    lateinit var startTime: String
    lateinit var endDate: String
    lateinit var endTime: String
    private lateinit var dateSdf: SimpleDateFormat
    private lateinit var timeSdf: SimpleDateFormat

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_search_listing, null)

        // Initialization
        filterRangeText = view.findViewById(R.id.filter_range)
        searchText = view.findViewById(R.id.search)
        calendarButton = view.findViewById(R.id.calendar_button)

        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)
        noItemText = view.findViewById(R.id.no_item_text)
        fab = view.findViewById(R.id.fab)

        // Filter search
        searchText.doOnTextChange { text, _, _, _ ->
            recyclerViewAdapter.filterItem(text.toString())
        }

        // Recycler View
        documentList = ArrayList()
        recyclerViewAdapter = DocumentRecyclerViewAdapter(this, documentList)

        // Headers span both columns and items take one, so header A, d1, d2, d3 lays out as a
        // full-width header, then d1 beside d2, then d3 alone.
        val gridLayoutManager = GridLayoutManager(ctx, 2)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when(recyclerViewAdapter.getItemViewType(position)) {
                    DocumentRecyclerViewAdapter.TYPE_HEADER -> 2   // header
                    DocumentRecyclerViewAdapter.TYPE_ITEM -> 1   // item
                    else -> -1
                }
            }
        }
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.adapter = recyclerViewAdapter

        // FAB
        fab.visibility = View.VISIBLE
        fab.text = "New ${documentType.displayName}"
        fab.setOnClickListener {
            val intent = Intent(ctx, ActivityDocument::class.java)
            // The extra tells ActivityDocument which type to create; putExtra accepts it only
            // because DocumentType is Serializable or Parcelable.
            intent.putExtra("documentType", documentType)
            startActivity(intent)
        }

        // Calendar filter
        dateSdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        timeSdf = SimpleDateFormat("HH:mm", Locale.getDefault())

        // Builds the default range on the current day: seconds and milliseconds are zeroed so the
        // start reads 00:00.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        startDate = dateSdf.format(calendar.time)
        startTime = timeSdf.format(calendar.time)

        // The same calendar is reused with only hour and minute changed, so the end date stays on
        // the start's day and the end time reads 23:59.
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        endDate = dateSdf.format(calendar.time)
        endTime = timeSdf.format(calendar.time)

        // The dialog opens on the current range and hands any new range to onDateSelected.
        calendarButton.setOnClickListener {
            val newFragment = DialogFilter(
                startDate,
                startTime,
                endDate,
                endTime,
                ::onDateSelected
            )
            newFragment.show(fm, "Dialog Filter")
        }
        calendarButton.visibility = View.VISIBLE

        return view
    }

    /**
     * Animates the empty-state frame sliding from the bottom over 100 ms; the delayed transition
     * must begin before the visibility change, or the change is not animated.
     */
    fun setNoItem(noItem: Boolean) {
        val transition = Slide(Gravity.BOTTOM)
        transition.duration = 100
        transition.addTarget(noItemFrame)
        TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, transition)
        noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
    }

    //region onDateSelected
    private fun onDateSelected(
        newStartDate: String,
        newStartTime: String,
        newEndDate: String,
        newEndTime: String
    ) {
        // Stores the chosen range, which the next dialog and the request both read; the label then
        // shows it as "[ start-date start-time - end-date end-time ]" before the list is fetched
        // again.
        startDate = newStartDate
        startTime = newStartTime
        endDate = newEndDate
        endTime = newEndTime

        filterRangeText.text = "[ $startDate $startTime - $endDate $endTime ]"
        filterRangeText.visibility = View.VISIBLE

        retrieveDocumentList()
    }
    //endregion

    //region convertListToData
    private fun convertListToData(customerMap: LinkedHashMap<String, ArrayList<Document>>): ArrayList<DocumentDataItem> {
        val dataList = ArrayList<DocumentDataItem>()

        for ((customerName, documentList) in customerMap) {
            val documentHeader = DocumentDataItem.DocumentHeader(customerName)

            // A header is added only if an equal header is not already in the list, which depends
            // on how DocumentHeader defines equality.
            if (!dataList.contains(documentHeader)) {
                dataList.add(documentHeader)
            }

            for (document in documentList) {
                val documentItem = DocumentDataItem.DocumentItem(document)
                dataList.add(documentItem)
            }
        }

        return dataList
    }
    //endregion

    override fun onResume() {
        super.onResume()
        retrieveDocumentList()
    }

    //region retrieveDocumentList
    private fun retrieveDocumentList(isSync: Boolean = false) {
        activity.loading(true)
        // Old rows are cleared before the request, so a failed call leaves the list empty and
        // shows the empty-state frame.
        recyclerViewAdapter.clearList()

        // POST data
        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject().apply {
            this.put("user_name", user.username)
            this.put("session_token", activity.getFromPreference(getString(R.string.session_token)))
            this.put("user_id", user.id)
            // The API takes dates as yyyy-MM-dd, while times are sent unchanged as HH:mm.
            this.put("start_date", handlerDateTime.convertDateFormat(startDate, "dd/MM/yyyy", "yyyy-MM-dd"))
            this.put("start_time", startTime)
            this.put("end_date", handlerDateTime.convertDateFormat(endDate, "dd/MM/yyyy", "yyyy-MM-dd"))
            this.put("end_time", endTime)
        }

        // Call API
        var result = HandlerApi.RESULT_ERROR
        var content = ""

        lifecycleScope.launch(Dispatchers.IO) {
            val resultContent = handlerApi.httpPost("document/sales_order/listing.php", postData)
            result = resultContent.first
            content = resultContent.second
        }.invokeOnCompletion { cause ->
            // A job cancelled with the fragment (the user left the list) changes nothing.
            if (cause != null) return@invokeOnCompletion
            // The completion handler may run on a background thread, so all view and adapter work
            // is posted to the UI thread.
            activity.runOnUiThread {
                when (result) {
                    HandlerApi.RESULT_SUCCESS -> {
                        val jsonResult = JSONObject(content)

                        //region Parse Response
                        val responseJSONArray = jsonResult.getJSONArray("response")
                        // Groups documents by customer name in the order names first appear, so
                        // two customers with the same name share one group.
                        val customerMap = LinkedHashMap<String, ArrayList<Document>>()

                        var responseObject: JSONObject
                        for (i in 0 until responseJSONArray.length()) {
                            responseObject = responseJSONArray.getJSONObject(i)

                            val document = Document().apply {
                                id = responseObject.getString("id")
                                number = responseObject.getString("document_no")
                                date = responseObject.getString("document_date")
                                // The label is needed because inside apply a bare documentType
                                // would resolve to the Document's own property.
                                documentType = this@FragmentDocumentList.documentType
                            }

                            val customer = Customer().apply {
                                code = responseObject.getString("customer_code")
                                name = responseObject.getString("customer_name")
                            }

                            document.customer = customer

                            if (!customerMap.contains(document.customer.name)) {
                                customerMap[document.customer.name] = ArrayList()
                            }
                            // The key is created just above whenever it is missing, so the lookup
                            // here finds a list.
                            customerMap[document.customer.name]!!.add(document)
                        }

                        val dataList: ArrayList<DocumentDataItem> = convertListToData(customerMap)

                        // Rows are handed to the adapter one at a time in header-then-items order,
                        // which the span lookup depends on.
                        dataList.forEach {
                            recyclerViewAdapter.addItem(it)
                        }
                        //endregion

                        if (isSync) this@FragmentDocumentList.handlerAlert.setToast("Sync Successful")
                    }
                    HandlerApi.RESULT_ERROR, HandlerApi.RESULT_NO_NETWORK -> {
                        // On these results content holds the text to show, not JSON.
                        this@FragmentDocumentList.handlerAlert.setToast(content)
                    }
                    HandlerApi.RESULT_EXPIRED -> {
                        // An expired session returns JSON whose session.message is shown before
                        // the host ActivityMain handles the expiry.
                        val jsonResult = JSONObject(content)

                        val message = jsonResult.getJSONObject("session").getString("message")
                        this@FragmentDocumentList.handlerAlert.setToast(message)

                        (this@FragmentDocumentList.activity as ActivityMain).sessionExpired()
                    }
                }
                // Runs after every result branch, so the empty-state frame and the loading
                // indicator are always reset; the count includes header rows.
                setNoItem(recyclerViewAdapter.itemCount == 0)
                this@FragmentDocumentList.activity.loading(false)
            }
        }
    }
    //endregion
}
