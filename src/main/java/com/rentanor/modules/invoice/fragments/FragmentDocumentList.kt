/*
 * Shows a two-column grid of documents fetched from the server for a date and time range, with a
 * search box that filters the adapter and a button that opens a new document screen. onCreateView
 * wires the views, builds the adapter over an empty list and sets the range to today, 00:00 to
 * 23:59. onResume and the filter dialog's callback both call retrieveDocumentList. That method
 * posts the user's details and the range on an IO coroutine, then, on the UI thread, groups the
 * reply by customer through convertListToData and fills the adapter.
 */
package com.rentanor.modules.invoice.fragments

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
import com.rentanor.modules.invoice.activities.ActivityDocument
import com.rentanor.modules.invoice.adapters.DocumentRecyclerViewAdapter
import com.rentanor.profiles.Customer
import com.rentanor.profiles.Document
import com.rentanor.profiles.DocumentDataItem
import com.rentanor.profiles.User
import com.rentanor.views.MaterialEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Lists documents of one type, grouped under a header per customer name, for a date and time range
 * that defaults to the current day. The type defaults to the one this list shows, so the system can
 * rebuild the fragment through its no-argument constructor.
 */
class FragmentDocumentList(private val documentType: DocumentType = DocumentType.INVOICE) : BaseFragment() {

	/**
	 * Dates are held as day/month/year and times as 24-hour hours:minutes; the range fields below
	 * use these forms.
	 */
	private lateinit var timeSdf: SimpleDateFormat
	private lateinit var dateSdf: SimpleDateFormat
	private lateinit var searchText: MaterialEditText
	private lateinit var calendarButton: MaterialCardView
	private lateinit var fab: ExtendedFloatingActionButton
	private lateinit var noItemText: TextView
	private lateinit var noItemFrame: FrameLayout
	private lateinit var recyclerView: RecyclerView
	private lateinit var documentList: ArrayList<DocumentDataItem>
	private lateinit var recyclerViewAdapter: DocumentRecyclerViewAdapter
	/**
	 * Made visible only once the filter dialog returns a range.
	 */
	lateinit var filterRangeText: TextView
	/**
	 * The range bounds are set in onCreateView before onResume's first request reads them, and
	 * only the filter dialog callback replaces them afterwards.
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

		// Filtering runs in the adapter on the text as typed; the server list is not fetched
		// again.
		searchText.doOnTextChange { filterText, _, _, _ ->
			recyclerViewAdapter.filterItem(filterText.toString())
		}

		// The adapter is given this list once; after that, rows change only through clearList and
		// addItem.
		documentList = ArrayList()
		recyclerViewAdapter = DocumentRecyclerViewAdapter(this, documentList)
		val gridLayoutManager = GridLayoutManager(ctx, 2)
		// Headers (type 0) span the full row, documents (type 1) take one column
		gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
			override fun getSpanSize(position: Int): Int {
				return when (recyclerViewAdapter.getItemViewType(position)) {
					DocumentRecyclerViewAdapter.TYPE_HEADER -> 2; DocumentRecyclerViewAdapter.TYPE_ITEM -> 1; else -> -1
				}
			}
		}
		recyclerView.layoutManager = gridLayoutManager
		recyclerView.adapter = recyclerViewAdapter

		fab.visibility = View.VISIBLE
		// The label follows the type's display name, so an invoice list reads "New " plus that
		// name.
		fab.text = "New ${documentType.displayName}"
		fab.setOnClickListener {
			val intent = Intent(ctx, ActivityDocument::class.java)
			// The new document activity reads the type under the key documentType, so it creates
			// the same kind this list shows.
			intent.putExtra("documentType", documentType)
			startActivity(intent)
		}

		dateSdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
		timeSdf = SimpleDateFormat("HH:mm", Locale.getDefault())
		// The calendar starts at midnight today, giving startTime 00:00. Hours and minutes then
		// become 23 and 59, so endTime is 23:59 on the same date. Seconds stay at zero.
		val calendar: Calendar = Calendar.getInstance()
		calendar[Calendar.HOUR_OF_DAY] = 0
		calendar[Calendar.MINUTE] = 0
		calendar[Calendar.SECOND] = 0
		calendar[Calendar.MILLISECOND] = 0
		startDate = dateSdf.format(calendar.time)
		startTime = timeSdf.format(calendar.time)
		calendar[Calendar.HOUR_OF_DAY] = 23
		calendar[Calendar.MINUTE] = 59
		endDate = dateSdf.format(calendar.time)
		endTime = timeSdf.format(calendar.time)

		calendarButton.setOnClickListener {
			// The dialog opens on the current range. Its callback replaces all four values
			// together, shows them in brackets and reloads the list.
			DialogFilter(startDate, startTime, endDate, endTime) { newStartDate, newStartTime, newEndDate, newEndTime ->
				startDate = newStartDate; startTime = newStartTime; endDate = newEndDate; endTime = newEndTime
				filterRangeText.text = "[ $startDate $startTime - $endDate $endTime ]"
				filterRangeText.visibility = View.VISIBLE
				retrieveDocumentList()
			}.show(fm, "Dialog Filter")

		}
		calendarButton.visibility = View.VISIBLE

		return view
	}

	/**
	 * The empty-state frame slides from the bottom over 100 ms. The transition starts on its
	 * parent before the visibility change so that change is animated.
	 */
	fun setNoItem(isNoItem: Boolean) {
		val transition = Slide(Gravity.BOTTOM).apply {
			duration = 100
			addTarget(noItemFrame)
		}
		TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, transition)
		noItemFrame.visibility = if (isNoItem) View.VISIBLE else View.GONE
	}

	/**
	 * Flattens the map into rows in insertion order: a header per customer name, then that
	 * customer's documents. For example, {A: [d1, d2], B: [d3]} gives header A, d1, d2, header B,
	 * d3. A header equal to one already added is not added again.
	 */
	private fun convertListToData(customerMap: LinkedHashMap<String, ArrayList<Document>>): ArrayList<DocumentDataItem> {
		val finalList = ArrayList<DocumentDataItem>()

		for ((customerName, documentList) in customerMap) {
			val documentHeader = DocumentDataItem.DocumentHeader(customerName)
			if (!finalList.contains(documentHeader)) finalList.add(documentHeader)
			for (document in documentList) {
				val documentItem = DocumentDataItem.DocumentItem(document)
				finalList.add(documentItem)
			}
		}

		return finalList
	}

	override fun onResume() {
		super.onResume()
		// Reloading on every resume refreshes the list after returning from the document screen.
		retrieveDocumentList()
	}

	/**
	 * isSync only adds a toast when the load succeeds.
	 */
	private fun retrieveDocumentList(isSync: Boolean = false) {
		activity.loading(true)
		// Old rows are cleared before the request, so they are gone even if it fails, and the
		// empty state then shows.
		recyclerViewAdapter.clearList()
		val userData: User = handlerFiles.readFile("user", User::class.java)

		val postData = JSONObject().apply {
			put("user_name", userData.username)
			put("session_token", activity.getFromPreference(getString(R.string.session_token)))
			put("user_id", userData.id);
			// Dates go from dd/MM/yyyy to yyyy-MM-dd for the request; times are sent as HH:mm.
			put("start_date", handlerDateTime.convertDateFormat(startDate, "dd/MM/yyyy", "yyyy-MM-dd"))
			put("start_time", startTime)
			put("end_date", handlerDateTime.convertDateFormat(endDate, "dd/MM/yyyy", "yyyy-MM-dd"))
			put("end_time", endTime)
		}

		// Starts at -1 until the request assigns a result. A job cancelled with the fragment (the
		// user left the list) ends in the completion handler, with no toast or list update.
		var result = HandlerApi.RESULT_ERROR
		var content = ""
		lifecycleScope.launch(Dispatchers.IO) {
			val response = handlerApi.httpPost("document/invoice/listing.php", postData)
			// Both values are written on the IO thread and read only after the job has finished.
			result = response.first; content = response.second
		}.invokeOnCompletion { cause ->
			if (cause != null) return@invokeOnCompletion
			// The completion handler is not tied to the main thread, so view work is posted to the
			// UI thread.
			activity.runOnUiThread {
				when (result) {
					HandlerApi.RESULT_ERROR, HandlerApi.RESULT_NO_NETWORK -> handlerAlert.setToast(content)
					// For an expired session, the content holds session.message, which is shown
					// before ActivityMain handles the expiry.
					HandlerApi.RESULT_EXPIRED -> {
						val errorMessage = JSONObject(content).getJSONObject("session")
							.getString("message")
						handlerAlert.setToast(errorMessage)
						(activity as ActivityMain).sessionExpired()
					}
					HandlerApi.RESULT_SUCCESS -> {
						val responseJSONArray = JSONObject(content).getJSONArray("response");
						val customerMap = LinkedHashMap<String, ArrayList<Document>>()

						// Group documents by customer name, keeping response order
						for (i in 0 until responseJSONArray.length()) {
							val documentJSON = responseJSONArray.getJSONObject(i)
							val document = Document().apply {
								id = documentJSON.getString("id")
								number = documentJSON.getString("document_no")
								date = documentJSON.getString("document_date")
								// Each document takes this list's type rather than a type read
								// from the response.
								documentType = this@FragmentDocumentList.documentType
								customer = Customer().apply {
									code = documentJSON.getString("customer_code")
									name = documentJSON.getString("customer_name")
								}
							}
							if (!customerMap.containsKey(document.customer.name)) {
								customerMap[document.customer.name] = ArrayList()
							}
							customerMap[document.customer.name]!!.add(document)
						}
						val dataList = convertListToData(customerMap)
						for (item in dataList) recyclerViewAdapter.addItem(item)
						if (isSync) handlerAlert.setToast("Sync Successful")
					}
				}
				// This runs for every result, so errors also update the empty state and hide the
				// loading indicator.
				setNoItem(recyclerViewAdapter.itemCount == 0)
				activity.loading(false)
			}
		}

	}

}
