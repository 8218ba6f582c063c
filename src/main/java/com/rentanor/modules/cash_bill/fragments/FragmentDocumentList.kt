/*
 * Loads documents for a chosen date range and shows them in a two-column grid, with each
 * customer's documents grouped under a full-width header. onCreateView wires the views, hands the
 * adapter its backing list and sets the default range to today, 00:00 to 23:59. Every onResume,
 * and every range change from the filter dialog, calls retrieveDocumentList. That method posts the
 * range to the server on the IO dispatcher, then on the main thread groups the returned rows by
 * customer name and flattens them through convertListToData into the adapter. Search text is
 * passed straight to the adapter's filterItem, and the floating button opens ActivityDocument for
 * this fragment's document type.
 */
package com.rentanor.modules.cash_bill.fragments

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
import com.rentanor.modules.cash_bill.activities.ActivityDocument
import com.rentanor.modules.cash_bill.adapters.DocumentRecyclerViewAdapter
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
class FragmentDocumentList(private val documentType: DocumentType = DocumentType.CASH_BILL): BaseFragment() {

    /**
     * Created empty in onCreateView and given to the adapter; the fragment never adds to it
     * itself, since rows arrive only through the adapter's clearList and addItem.
     */
    private lateinit var documentList: ArrayList<DocumentDataItem>
    private lateinit var searchText: MaterialEditText
    private lateinit var filterRangeText: TextView
    private lateinit var calendarButton: MaterialCardView
    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: DocumentRecyclerViewAdapter
    private lateinit var noItemFrame: FrameLayout
    private lateinit var noItemText: TextView
    private lateinit var fab: ExtendedFloatingActionButton

    /**
     * The current filter range, with dates as dd/MM/yyyy and times as HH:mm. The dialog, the range
     * label and the request all share these values, and the dates are converted to yyyy-MM-dd only
     * when they are posted.
     */
    private lateinit var startDate: String
    private lateinit var startTime: String
    private lateinit var endDate: String
    private lateinit var endTime: String
    private lateinit var dateSdf: SimpleDateFormat
    private lateinit var timeSdf: SimpleDateFormat

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_search_listing, null)
        filterRangeText = view.findViewById(R.id.filter_range)
        searchText = view.findViewById(R.id.search)
        calendarButton = view.findViewById(R.id.calendar_button)
        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)
        noItemText = view.findViewById(R.id.no_item_text)
        fab = view.findViewById(R.id.fab)

        // The listener reads recyclerViewAdapter when the text changes, and by then the adapter
        // has been assigned a few lines below.
        searchText.doOnTextChange { text, _, _, _ ->
            recyclerViewAdapter.filterItem(text.toString())
        }
        documentList = ArrayList()
        recyclerViewAdapter = DocumentRecyclerViewAdapter(this, documentList)
        // Two spans per row, so the span lookup below can make headers full width and put two
        // documents side by side.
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
            val intent = Intent(ctx, ActivityDocument::class.java)
            // DocumentType is an enum, and enums are Serializable, so the Serializable overload of
            // putExtra carries it.
            intent.putExtra("documentType", documentType)
            startActivity(intent)
        }

        // Set default filter date
        dateSdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        timeSdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        // The calendar is zeroed to the start of the current day, so the default start is today at
        // 00:00.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        startDate = dateSdf.format(calendar.time)
        startTime = timeSdf.format(calendar.time)

        // Only the hour and minute change, so endDate equals startDate and the default range
        // covers today from 00:00 to 23:59.
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        endDate = dateSdf.format(calendar.time)
        endTime = timeSdf.format(calendar.time)

        calendarButton.setOnClickListener {
            // The callback replaces all four range values at once, shows them in the label and
            // reloads the list for the new range.
            val dialogFilter = DialogFilter(startDate, startTime, endDate, endTime) { newStartDate, newStartTime, newEndDate, newEndTime ->
                startDate = newStartDate
                startTime = newStartTime
                endDate = newEndDate
                endTime = newEndTime
                filterRangeText.text = "[ $startDate $startTime - $endDate $endTime ]"
                filterRangeText.visibility = View.VISIBLE
                retrieveDocumentList()
            }
            dialogFilter.show(fm, "Dialog Filter")
        }
        calendarButton.visibility = View.VISIBLE
        return view
    }

    /**
     * beginDelayedTransition must run before the visibility change so that the change is animated
     * as a 100 ms slide from the bottom.
     */
    fun setNoItem(noItem: Boolean) {
        val slide = Slide(Gravity.BOTTOM)
        slide.duration = 100
        slide.addTarget(noItemFrame)
        TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, slide)
        noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
    }

    /**
     * Emits each map key as a header followed by that customer's documents, in the map's insertion
     * order. For example, {A: [d1, d2], B: [d3]} becomes [Header A, d1, d2, Header B, d3].
     */
    private fun convertListToData(customerMap: LinkedHashMap<String, ArrayList<Document>>): ArrayList<DocumentDataItem> {
        val dataList = ArrayList<DocumentDataItem>()
        for (entry in customerMap) {
            val customerName = entry.key
            val documentList = entry.value
            val documentHeader = DocumentDataItem.DocumentHeader(customerName)
            if (!dataList.contains(documentHeader)) dataList.add(documentHeader)
            for (document in documentList) {
                val documentItem = DocumentDataItem.DocumentItem(document)
                dataList.add(documentItem)
            }
        }
        return dataList
    }

    /**
     * Runs each time the fragment resumes, so the list is fetched again whenever it comes back
     * into view.
     */
    override fun onResume() {
        super.onResume()
        retrieveDocumentList()
    }

    /**
     * isSync only adds a success toast; otherwise the fetch behaves the same.
     */
    private fun retrieveDocumentList(isSync: Boolean = false) {
        activity.loading(true)
        // Old rows are cleared before the request, so a failed request leaves the list empty
        // rather than stale.
        recyclerViewAdapter.clearList()

        // The username and user id come from the stored "user" file, and the session token comes
        // from preferences.
        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject()
        postData.put("user_name", user.username)
        postData.put("session_token", activity.getFromPreference(getString(R.string.session_token)))
        postData.put("user_id", user.id)
        postData.put("start_date", handlerDateTime.convertDateFormat(startDate, "dd/MM/yyyy", "yyyy-MM-dd"))
        postData.put("start_time", startTime)
        postData.put("end_date", handlerDateTime.convertDateFormat(endDate, "dd/MM/yyyy", "yyyy-MM-dd"))
        postData.put("end_time", endTime)
        // Written on the IO thread and read in the completion handler. A launch cancelled with
        // the fragment (the user left the list) ends there, with no toast or list update.
        var result = HandlerApi.RESULT_ERROR
        var content = ""
        lifecycleScope.launch(Dispatchers.IO) {
            val response = handlerApi.httpPost("document/cash_sales/listing.php", postData)
            result = response.first
            content = response.second
        }.invokeOnCompletion { cause ->
            if (cause != null) return@invokeOnCompletion
            // The completion handler may run on the IO worker thread, so all view work is posted
            // to the main thread.
            activity.runOnUiThread {
                when (result) {
                    HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> {
                        // For network and general errors, the response content itself is shown as
                        // the toast text.
                        handlerAlert.setToast(content)
                    }
                    // An expired session shows the server's session.message and then tells the
                    // host to handle the expiry; the cast requires the host to be ActivityMain.
                    HandlerApi.RESULT_EXPIRED -> {
                        val responseJSON = JSONObject(content)
                        val message = responseJSON.getJSONObject("session").getString("message")
                        handlerAlert.setToast(message)
                        (activity as ActivityMain).sessionExpired()
                    }
                    HandlerApi.RESULT_SUCCESS -> {
                        // Each element of "response" becomes a Document tagged with this
                        // fragment's type and is grouped by customer name. Names keep the order in
                        // which they first appear, so rows for A, B, A give A: [row 1, row 3], B:
                        // [row 2].
                        val responseJSONArray = JSONObject(content).getJSONArray("response")
                        val customerMap = LinkedHashMap<String, ArrayList<Document>>()
                        for (i in 0 until responseJSONArray.length()) {
                            val documentJSON =  responseJSONArray.getJSONObject(i)
                            val document = Document()
                            document.id = documentJSON.getString("id")
                            document.number = documentJSON.getString("document_no")
                            document.date = documentJSON.getString("document_date")
                            document.documentType = documentType
                            val customer = Customer()
                            customer.code = documentJSON.getString("customer_code")
                            customer.name = documentJSON.getString("customer_name")
                            document.customer = customer
                            // Creates the bucket on the first sighting of a name, which makes the
                            // non-null assertion below hold.
                            if (!customerMap.containsKey(document.customer.name)) {
                                customerMap[document.customer.name] = ArrayList()
                            }
                            customerMap[document.customer.name]!!.add(document)
                        }
                        for (data in convertListToData(customerMap)) {
                            recyclerViewAdapter.addItem(data)
                        }
                        if (isSync) handlerAlert.setToast("Sync Successful")
                    }
                }
                // Runs after every handled result, errors included, so the empty state shows
                // whenever the cleared list received nothing; loading is switched off last.
                setNoItem(recyclerViewAdapter.itemCount == 0)
                activity.loading(false)
            }
        }
    }
}
