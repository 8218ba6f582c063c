/*
 * Shows a customer's account statement for a chosen date range and opens a PDF of that statement.
 * onCreateView binds the views, takes the customer from the hosting ActivityCustomer, sets both
 * dates to today and loads once; confirming the calendar button's range picker rewrites startDate
 * and endDate and loads again. populateStatement posts the user, session token, customer code and
 * range to statement.php on the IO dispatcher, then on the UI thread either fills the adapter or
 * reports the error. The same two date strings feed both the request and the PDF link.
 */
package com.rentanor.modules.customer.fragments

import android.content.Intent
import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.util.Pair
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.datepicker.MaterialDatePicker
import com.rentanor.R
import com.rentanor.handlers.HandlerApi
import com.rentanor.main.activities.ActivityWebView
import com.rentanor.main.fragments.BaseFragment
import com.rentanor.modules.customer.activities.ActivityCustomer
import com.rentanor.modules.customer.adapters.StatementRecyclerViewAdapter
import com.rentanor.profiles.Customer
import com.rentanor.profiles.Statement
import com.rentanor.profiles.User
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class FragmentCustomerStatement
    : BaseFragment() {
    companion object {
        const val TAG = "Statement"
    }
    // Formats in the device's default time zone, giving strings like 2024-03-05 for both the
    // request body and the PDF file name.
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    private lateinit var customer: Customer
    private lateinit var recyclerViewAdapter: StatementRecyclerViewAdapter

    private lateinit var headerLayout: LinearLayout
    private lateinit var dateRangeText: TextView
    private lateinit var calendarButton: MaterialButton

    private lateinit var openingBalanceText: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var noItemFrame: FrameLayout
    private lateinit var noItemText: TextView

    private lateinit var generateButton: Button

    // Empty only until onCreateView sets both to today; after that the picker replaces them
    // together.
    private var startDate = ""
    private var endDate = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var view = inflater.inflate(R.layout.fragment_statement, container, false)

        headerLayout = view.findViewById(R.id.header_layout)
        dateRangeText = view.findViewById(R.id.date_range_text)
        calendarButton = view.findViewById(R.id.calendar_button)
        openingBalanceText = view.findViewById(R.id.opening_balance)

        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)
        noItemText = view.findViewById(R.id.no_item_text)

        generateButton = view.findViewById(R.id.btn_generate_pdf)

        // The fragment must be hosted by ActivityCustomer, since this cast throws otherwise, and
        // the customer is read only once per view creation.
        customer = (activity as ActivityCustomer).customer
        recyclerViewAdapter = StatementRecyclerViewAdapter()

        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.adapter = recyclerViewAdapter

        // The first load covers a single day, the current local date, as both start and end.
        val today = Calendar.getInstance()
        startDate = dateFormat.format(today.time)
        endDate = dateFormat.format(today.time)
        dateRangeText.text = "[$startDate - $endDate]"

        calendarButton.setOnClickListener {
            // The picker always opens preset from the start of this month to today, not the range
            // last chosen.
            val datePicker = MaterialDatePicker.Builder.dateRangePicker()
                .setTitleText("Select Date Range")
                .setSelection(
                    Pair(
                        MaterialDatePicker.thisMonthInUtcMilliseconds(),
                        MaterialDatePicker.todayInUtcMilliseconds()
                    )
                )
                .build()

            datePicker.addOnPositiveButtonClickListener { selection ->
                val startMillis = selection.first ?: return@addOnPositiveButtonClickListener
                val endMillis = selection.second ?: return@addOnPositiveButtonClickListener

                val startCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                val endCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                startCalendar.timeInMillis = startMillis
                endCalendar.timeInMillis = endMillis

                // Formatted in UTC too, so the days shown and sent are the days picked.
                val utcFormat = (dateFormat.clone() as SimpleDateFormat).apply { timeZone = startCalendar.timeZone }
                // A picked day arrives as UTC midnight, so read in a zone five hours behind UTC it
                // would format as the day before; the clone keeps the shared dateFormat in the
                // device zone.
                startDate = utcFormat.format(startCalendar.time)
                endDate = utcFormat.format(endCalendar.time)
                dateRangeText.text = "[$startDate - $endDate]"
                // Each confirmed range triggers a fresh request, and the old rows are cleared
                // first.
                populateStatement()
            }

            datePicker.show(fm, "date_range_picker")
        }

        generateButton.setOnClickListener {
            // This guard only blocks the empty case; the strings are not otherwise checked.
            if (startDate.isNotEmpty() && endDate.isNotEmpty()) {
                openCustomerStatementPDF(startDate, endDate)
            } else {
                handlerAlert.setToast("Please select a date range.")
            }
        }

        populateStatement()
        return view
    }

    private fun openCustomerStatementPDF(startDate: String, endDate: String)
    {
        val customerId = customer.id
        // server_url is joined with no separator, so it must end with a slash; this link uses
        // customer.id, while the statement request sends customer.code.
        val url = "${getString(R.string.server_url)}prack/v2/media/soa_pdf/$customerId/consignment-report-$startDate-to-$endDate.pdf"
        Log.d("FragmentCustomerStatement", "Generated Statement PDF URL: $url")

        val intent = Intent(ctx, ActivityWebView::class.java).apply {
            putExtra("title", "Customer Statement")
            putExtra("url", url)
        }
        startActivity(intent)
    }

    // Slides only the no-item frame in or out over 100 ms, animating the change within the frame's
    // parent.
    fun setNoItem(noItem: Boolean){
        Slide(Gravity.BOTTOM).let { transition ->
            transition.duration = 100
            transition.addTarget(noItemFrame)
            TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, transition)
            noItemFrame.visibility = if(noItem) View.VISIBLE else View.GONE
        }
    }

    private fun populateStatement(){
        // loading(true) here is paired with loading(false) at the end of the completion handler,
        // which runs for every outcome.
        recyclerViewAdapter.clearList()
        activity.loading(true)
        // These defaults are what the completion handler reads if the coroutine ends without
        // assigning them, giving an error toast with empty text.
        var result = HandlerApi.RESULT_ERROR
        var content = ""

        val user: User = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject()
        postData.put("user_name", user.username)
        // The session token comes from preferences under the key named by the session_token string
        // resource.
        postData.put("session_token", activity.getFromPreference(getString(R.string.session_token)))
        postData.put("customer_code", customer.code)
        postData.put("start_date", startDate)
        postData.put("end_date", endDate)

        // The request runs off the main thread and hands its result back through the captured
        // variables; invokeOnCompletion may run on any thread, hence runOnUiThread.
        lifecycleScope.launch(Dispatchers.IO) {
            val resultPair = handlerApi.httpPost("statement.php", postData)
            result = resultPair.first
            content = resultPair.second
        }.invokeOnCompletion {
            activity.runOnUiThread {
                // -1/-3: request failed, -2: session rejected, 1: success
                when (result) {
                    HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> handlerAlert.setToast(content)
                    HandlerApi.RESULT_EXPIRED -> {
                        // On an expired session the body must hold a session object with a
                        // message, which is shown before logging out.
                        handlerAlert.setToast(JSONObject(content).getJSONObject("session").getString("message"))
                        activity.logout(true)
                    }
                    HandlerApi.RESULT_SUCCESS -> {
                        // Success expects a response object holding opening_balance and a
                        // statement array; getString throws if any of the seven row keys is
                        // missing.
                        val responseJSON = JSONObject(content).getJSONObject("response")
                        openingBalanceText.text = responseJSON.getString("opening_balance")
                        val statementJSONArray = responseJSON.getJSONArray("statement")
                        // Rows are added in the order the server sends them; an empty array leaves
                        // the adapter empty.
                        for (i in 0 until statementJSONArray.length()) {
                            val statementJSON = statementJSONArray.getJSONObject(i)
                            val statement = Statement().apply {
                                date = statementJSON.getString("date")
                                description = statementJSON.getString("description")
                                documentNumber = statementJSON.getString("document_no")
                                status = statementJSON.getString("status")
                                debit = statementJSON.getString("debit")
                                credit = statementJSON.getString("credit")
                                balance = statementJSON.getString("balance")
                            }
                            recyclerViewAdapter.addItem(statement)
                        }
                    }
                }
                // Runs after every outcome, so a failed request also shows the empty frame,
                // because the list was cleared before sending.
                setNoItem(recyclerViewAdapter.itemCount == 0)
                activity.loading(false)
            }
        }
    }
}
