/*
 * Fetches documents of one type from the server for a chosen date-time range and shows them in a
 * two-column grid, with a full-width header row for each customer followed by that customer's
 * documents. onCreateView wires the views, builds the adapter around an empty list and sets the
 * default range to today, 00:00 to 23:59. Each onResume, and each range confirmed in the filter
 * dialog, calls retrieveDocumentList. That method posts the user, session token and range, then on
 * the main thread groups the returned documents by customer and feeds them to the adapter through
 * convertListToData. The search box only filters what the adapter already holds, and the floating
 * button opens a new document of the same type.
 */
package com.rentanor.modules.temp_receipt.fragments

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
import com.rentanor.modules.temp_receipt.activities.ActivityDocument
import com.rentanor.modules.temp_receipt.adapters.DocumentRecyclerViewAdapter
import com.rentanor.profiles.Document
import com.rentanor.profiles.DocumentDataItem
import com.rentanor.profiles.User
import com.rentanor.views.MaterialEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Lists documents of one type, grouped under a header per customer (whom each was received
 * from) and filtered by a date-time range.
 */
class FragmentDocumentList() : BaseFragment() {

	// The type is kept in the arguments, so the list the system recreates (with no constructor
	// arguments) after a rotation keeps it.
	constructor(documentType: DocumentType) : this() {
		arguments = Bundle().apply { putSerializable("documentType", documentType) }
	}

	/**
	 * Read from the arguments on every access rather than cached; requireArguments throws if no
	 * arguments were set, so an instance built with the no-argument constructor and left without
	 * arguments fails on first use.
	 */
	private val documentType get() = requireArguments().getSerializable("documentType") as DocumentType

	private lateinit var calendarButton: MaterialCardView
	private lateinit var recyclerView: RecyclerView
	private lateinit var searchText: MaterialEditText
	private lateinit var noItemFrame: FrameLayout
	private lateinit var noItemText: TextView
	/**
	 * Replaced by a new empty list on each onCreateView and handed to the adapter, which fills and
	 * clears it.
	 */
	private lateinit var documentList: ArrayList<DocumentDataItem>
	private lateinit var recyclerViewAdapter: DocumentRecyclerViewAdapter
	private lateinit var fab: ExtendedFloatingActionButton
	lateinit var filterRangeText: TextView
	private lateinit var dateSdf: SimpleDateFormat
	private lateinit var timeSdf: SimpleDateFormat
	/**
	 * The dates hold dd/MM/yyyy text and the times hold HH:mm text, in the formats of dateSdf and
	 * timeSdf; they are converted to the server's date format only when posted.
	 */
	lateinit var startDate: String
	lateinit var startTime: String
	lateinit var endDate: String
	lateinit var endTime: String

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.fragment_search_listing, null)
		filterRangeText = view.findViewById(R.id.filter_range)
		searchText = view.findViewById(R.id.search)
		calendarButton = view.findViewById(R.id.calendar_button)
		recyclerView = view.findViewById(R.id.recycler_view)
		noItemFrame = view.findViewById(R.id.no_item_frame)
		noItemText = view.findViewById(R.id.no_item_text)
		fab = view.findViewById(R.id.fab)

		// Hands the whole current text to the adapter on every change and ignores the position
		// arguments.
		searchText.doOnTextChange { text, start, before, count ->
			recyclerViewAdapter.filterItem(text.toString())
		}

		documentList = arrayListOf()
		recyclerViewAdapter = DocumentRecyclerViewAdapter(this@FragmentDocumentList, documentList)
		// Two spans per row, so a header fills a row and items sit two to a row.
		val layoutManager = GridLayoutManager(ctx, 2).apply {
			spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
				override fun getSpanSize(position: Int): Int {
					// View type 0 (header) spans both columns, type 1 (item) one column
					return when (recyclerViewAdapter.getItemViewType(position)) {
						DocumentRecyclerViewAdapter.TYPE_HEADER -> 2
						DocumentRecyclerViewAdapter.TYPE_ITEM -> 1
						else -> -1
					}
				}
			}
		}
		recyclerView.layoutManager = layoutManager
		recyclerView.adapter = recyclerViewAdapter

		fab.visibility = View.VISIBLE
		fab.text = "New ${documentType.displayName}"
		fab.setOnClickListener {
			val intent = Intent(ctx, ActivityDocument::class.java)
			intent.putExtra("documentType", documentType)
			startActivity(intent)
		}

		dateSdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
		timeSdf = SimpleDateFormat("HH:mm", Locale.getDefault())

		// Zeroing the time fields gives today at 00:00 as the start; the same calendar is then
		// moved to 23:59 for the end, so both ends fall on today's date.
		val calendar = Calendar.getInstance()
		calendar[Calendar.HOUR_OF_DAY] = 0
		calendar[Calendar.MINUTE] = 0
		calendar[Calendar.SECOND] = 0
		calendar[Calendar.MILLISECOND] = 0
		startDate = dateSdf.format(calendar.time)
		startTime = timeSdf.format(calendar.time)
		// Seconds and milliseconds stay zero from above but do not appear in the HH:mm text
		// anyway.
		calendar[Calendar.HOUR_OF_DAY] = 23
		calendar[Calendar.MINUTE] = 59
		endDate = dateSdf.format(calendar.time)
		endTime = timeSdf.format(calendar.time)
		// The dialog opens on the current range; on confirm, all four fields are overwritten
		// before the label is shown and the list is fetched again with the new values.
		calendarButton.setOnClickListener {
			DialogFilter(startDate, startTime, endDate, endTime) { newStartDate, newStartTime, newEndDate, newEndTime ->
				startDate = newStartDate
				startTime = newStartTime
				endDate = newEndDate
				endTime = newEndTime
				filterRangeText.text = "[ ${startDate} ${startTime} - ${endDate} ${endTime} ]"
				filterRangeText.visibility = View.VISIBLE
				retrieveDocumentList()
			}.show(fm, "Dialog Filter")
		}
		calendarButton.visibility = View.VISIBLE
		return view
	}

	/**
	 * beginDelayedTransition must run before the visibility change so that the change slides from
	 * the bottom over 100 ms instead of applying instantly.
	 */
	fun setNoItem(noItem: Boolean) {
		val slide = Slide(Gravity.BOTTOM).apply {
			duration = 100L
			addTarget(noItemFrame)
		}
		TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, slide)
		noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
	}

	/**
	 * Walks the map in insertion order, emitting a header and then that customer's documents; for
	 * example, documents 1 from A, 2 from B and 3 from A become Header A, 1, 3, Header B, 2.
	 */
	private fun convertListToData(customerMap: LinkedHashMap<String, ArrayList<Document>>): ArrayList<DocumentDataItem> {
		val dataList = arrayListOf<DocumentDataItem>()

		for ((customerName, documentList) in customerMap) {
			val documentHeader = DocumentDataItem.DocumentHeader(customerName)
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

	/**
	 * Fetching on every resume makes a document saved in ActivityDocument appear when the user
	 * returns to this list.
	 */
	override fun onResume() {
		super.onResume()
		retrieveDocumentList()
	}

	/**
	 * isSync only adds a success toast; the calls shown here pass the default.
	 */
	private fun retrieveDocumentList(isSync: Boolean = false) {

		activity.loading(true)
		// The list empties as soon as loading starts, so a failed request leaves it empty.
		recyclerViewAdapter.clearList()
		val myUser = handlerFiles.readFile("user", User::class.java)
		val postData = JSONObject().apply {
			put("user_name", myUser.username)
			put("session_token", activity.getFromPreference(getString(R.string.session_token)))
			put("user_id", myUser.id)
			// The day/month/year text is turned into year-month-day for the server, while times
			// are sent as HH:mm.
			put("start_date", handlerDateTime.convertDateFormat(startDate, "dd/MM/yyyy", "yyyy-MM-dd"))
			put("start_time", startTime)
			put("end_date", handlerDateTime.convertDateFormat(endDate, "dd/MM/yyyy", "yyyy-MM-dd"))
			put("end_time", endTime)
		}

		// If the job ends before the post returns, RESULT_ERROR with empty content is what the
		// handler sees.
		var result = HandlerApi.RESULT_ERROR
		var content = ""

		lifecycleScope.launch(Dispatchers.IO) {
			val response = handlerApi.httpPost("document/temp_receipt/listing.php", postData)
			result = response.first
			content = response.second

		}.invokeOnCompletion {

			activity.runOnUiThread {

				when (result) {

					HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> {
						handlerAlert.setToast(content)
					}

					// The server message is taken from content's session object and shown before
					// ActivityMain ends the session; the cast requires the host to be
					// ActivityMain.
					HandlerApi.RESULT_EXPIRED -> {

						val jsonObject = JSONObject(content)
						val sessionObject = jsonObject.getJSONObject("session")
						val message = sessionObject.getString("message")
						handlerAlert.setToast(message)
						(activity as ActivityMain).sessionExpired()
					}

					HandlerApi.RESULT_SUCCESS -> {

						val jsonObject = JSONObject(content)
						val responseJSONArray: JSONArray = jsonObject.getJSONArray("response")
						// Each key is a received_from name, so key order follows the first
						// appearance of each customer and documents keep response order within a
						// customer.
						val customerMap = linkedMapOf<String, ArrayList<Document>>()

						for (j in 0 until responseJSONArray.length()) {

							val documentJSON = responseJSONArray.getJSONObject(j)
							val document = Document().apply {
								id = documentJSON.getString("id")
								number = documentJSON.getString("document_no")
								date = documentJSON.getString("document_date")
								documentType = this@FragmentDocumentList.documentType
								customer.name = documentJSON.getString("received_from")
							}

							if (!customerMap.containsKey(document.customer.name)) {
								customerMap[document.customer.name] = arrayListOf()
							}

							customerMap[document.customer.name]!!.add(document)
						}

						for (item in convertListToData(customerMap)) {
							recyclerViewAdapter.addItem(item)
						}

						if (isSync) {
							handlerAlert.setToast("Sync Successful")
						}
					}
				}

				// Runs for every result, so an error or an empty response shows the empty-state
				// frame and always turns loading off.
				setNoItem(recyclerViewAdapter.itemCount == 0)
				activity.loading(false)
			}
		}
	}
}
