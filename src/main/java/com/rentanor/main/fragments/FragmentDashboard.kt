/*
 * Shows a dashboard of charts and value cards built from a server response. onCreateView inflates
 * the layout and calls retrieveDashboard, which posts the saved user's name and session token to
 * dashboard.php on an IO coroutine, then handles the result on the UI thread. On success the
 * "response" array goes to generateCards, which picks a builder by each entry's "type"; each
 * builder adds one view to dashboardLayout in array order. Error statuses show a toast, and an
 * expired session shows the server's message and logs out. The loading indicator is on from the
 * request until the result is handled.
 */
package com.rentanor.main.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.rentanor.R
import com.rentanor.enums.CardType
import com.rentanor.handlers.HandlerApi
import com.rentanor.profiles.User
import com.rentanor.views.BarChart
import com.rentanor.views.DashboardCard
import com.rentanor.views.LineChart
import com.rentanor.views.PieChart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class FragmentDashboard: BaseFragment() {

    /**
     * Receives every generated view; it is assigned before retrieveDashboard runs, so the builders
     * can add to it.
     */
    private lateinit var dashboardLayout: LinearLayout

    companion object {
        const val TAG = "Dashboard"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // With a null parent the root's layout_ attributes from the XML are not applied.
        val view = inflater.inflate(R.layout.fragment_dashboard, null)
        dashboardLayout = view.findViewById(R.id.dashboard_layout)

        retrieveDashboard()

        return view
    }

    private fun generateCards(jsonArray: JSONArray) {
        for (i in 0 until jsonArray.length()) {
            val chartJSON = jsonArray.getJSONObject(i)
            // valueOf throws IllegalArgumentException for a type string that matches no CardType,
            // so the loop stops and later entries are not added.
            when (CardType.valueOf(chartJSON.getString("type"))) {
                CardType.BAR -> generateBarChart(chartJSON)
                CardType.LINE -> generateLineChart(chartJSON)
                CardType.PIE -> generatePieChart(chartJSON)
                CardType.CARD -> generateCard(chartJSON)
            }
        }
    }

    private fun generateBarChart(jsonObject: JSONObject){
        val title = jsonObject.getString("title")
        val barChart = BarChart(ctx)

        // isNull is true for a missing key as well as a JSON null; then only the title is shown
        // and "data" is never read.
        if (jsonObject.isNull("x_axis")) {
            barChart.noData(title)
        } else {
            val xNodeJSON = jsonObject.getJSONArray("x_axis")
            val xNode = handlerApi.convertJSONArrayToArrayList(xNodeJSON)
            val data = jsonObject.getJSONArray("data")
            barChart.setData(title, xNode, data)
        }
        dashboardLayout.addView(barChart)
    }

    private fun generateLineChart(jsonObject: JSONObject) {
        val title = jsonObject.getString("title")
        val lineChart = LineChart(ctx)

        if (jsonObject.isNull("x_axis")) {
            lineChart.noData(title)
        } else {
            val xNodeJSON = jsonObject.getJSONArray("x_axis")
            val xNode = handlerApi.convertJSONArrayToArrayList(xNodeJSON)
            val data = jsonObject.getJSONArray("data")
            lineChart.setData(title, xNode, data)
        }

        dashboardLayout.addView(lineChart)
    }

    private fun generatePieChart(jsonObject: JSONObject) {
        val title = jsonObject.getString("title")
        val pieChart = PieChart(ctx)

        // Unlike the bar and line builders, this checks "data" itself, so an empty array such as
        // [] also gives the no-data view.
        if (jsonObject.isNull("data") || jsonObject.getJSONArray("data").length() == 0) {
            pieChart.noData(title)
        } else {
            val data = jsonObject.getJSONArray("data")
            pieChart.setData(title, data)
        }

        dashboardLayout.addView(pieChart)
    }

    private fun generateCard(jsonObject: JSONObject) {
        val title = jsonObject.getString("title")
        val subtitle = jsonObject.getString("subtitle")
        // Stays "0" when "data" is missing or null, so the card always shows a value; "title" and
        // "subtitle" are required and throw if absent.
        var data = "0"

        if (!jsonObject.isNull("data") ) {
            data = jsonObject.getString("data")
        }

        val cardView = DashboardCard(ctx)
        cardView.setData(title, subtitle, data)

        // "colors" is required; each string goes through Color.parseColor, so
        // ["#FF0000","#00FF00"] becomes two colour ints, and an unparsable string throws
        // IllegalArgumentException.
        val colorsJSONArray = jsonObject.getJSONArray("colors")
        val arrayList = handlerApi.convertJSONArrayToArrayList(colorsJSONArray)
        val colors = ArrayList<Int>()
        for (color in arrayList) {
            colors.add(Color.parseColor(color))
        }
        cardView.setColors(colors.toIntArray())

        dashboardLayout.addView(cardView)
    }

    private fun retrieveDashboard() {
        activity.loading(true)

        val user = handlerFiles.readFile("user", User::class.java)

        val data = JSONObject()
        data.put("user_name", user.username)
        data.put("session_token", activity.getFromPreference(getString(R.string.session_token)))

        // These defaults stay in place if the coroutine ends without assigning them, for example
        // when httpPost throws, so the error branch then shows an empty toast.
        var status = HandlerApi.RESULT_ERROR; var message = ""

        // The request runs off the main thread; status and message are read only after the job
        // completes, so the handler sees the final values.
        val httpPostJob = lifecycleScope.launch(Dispatchers.IO) {

            val result = handlerApi.httpPost("dashboard.php", data)
            status = result.first; message = result.second
        }

        // The completion handler can run on the thread that finished the job, so views are touched
        // only inside runOnUiThread.
        httpPostJob.invokeOnCompletion {
            activity.runOnUiThread {
                when (status) {
                    HandlerApi.RESULT_SUCCESS -> {
                        // On success the message must be a JSON object holding a "response" array,
                        // or JSONObject throws here.
                        val response = JSONObject(message)
                        val dataJSON = response.getJSONArray("response")
                        generateCards(dataJSON)
                    }

                    HandlerApi.RESULT_ERROR, HandlerApi.RESULT_NO_NETWORK -> {
                        handlerAlert.setToast(message)
                    }

                    HandlerApi.RESULT_EXPIRED -> {
                        val response = JSONObject(message)
                        val sessionJSON = response.getJSONObject("session")
                        val sessionMessage = sessionJSON.getString("message")
                        handlerAlert.setToast(sessionMessage)

                        // Logout runs after the toast is queued, so the session message is still
                        // shown.
                        activity.logout(true)
                    }

                }

                // Reached for every status, including values with no branch; an exception while
                // parsing or building cards skips it.
                activity.loading(false)
            }
        }
    }

}
