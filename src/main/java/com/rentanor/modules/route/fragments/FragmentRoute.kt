/*
 * Shows the route planning entries for one chosen day, split into morning and afternoon rows. The
 * day starts as today. Picking a date in the Material date picker updates the shared calendar and
 * both labels, then calls sync. sync clears the adapter, asks the host activity to refresh its
 * route planning data, and rebuilds the list from the local route_planning table. The query key is
 * the text of the day-of-week label, so that label must be updated before populateList runs.
 */
package com.rentanor.modules.route.fragments

import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.datepicker.MaterialDatePicker
import com.rentanor.R
import com.rentanor.enums.DayParting
import com.rentanor.main.fragments.BaseFragment
import com.rentanor.modules.route.adapters.RoutePlanningRecyclerViewAdapter
import com.rentanor.profiles.RoutePlanning
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class FragmentRoute : BaseFragment() {

    companion object { const val TAG = "Route Planning" }

    /**
     * Holds the selected day: the date picker opens on it, and its day of week fills the label.
     */
    private lateinit var calendar: Calendar
    private lateinit var sdf: SimpleDateFormat
    private lateinit var recyclerViewAdapter: RoutePlanningRecyclerViewAdapter
    private lateinit var dayOfWeekText: TextView
    private lateinit var dateCardView: MaterialCardView
    private lateinit var dateText: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var noItemFrame: FrameLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_route, null)

        dayOfWeekText = view.findViewById(R.id.day_of_week)
        dateCardView = view.findViewById(R.id.date_card_view)
        dateText = view.findViewById(R.id.date)
        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)

        calendar = Calendar.getInstance()
        sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

        // This label text is later reused as the match key for the SQLite queries in populateList.
        dayOfWeekText.text = handlerDateTime.getDayOfWeek(calendar)

        dateText.text = sdf.format(calendar.time)

        recyclerViewAdapter = RoutePlanningRecyclerViewAdapter(this)

        recyclerView.layoutManager = LinearLayoutManager(ctx)

        recyclerView.adapter = recyclerViewAdapter

        // The indicator stays on until populateList finishes inside the activity's refresh
        // callback.
        activity.loading(true)

        activity.retrieveRoutePlanningList {
            populateList {
                activity.loading(false)
            }
        }

        dateCardView.setOnClickListener {

            val builder = MaterialDatePicker.Builder.datePicker()
                .setTitleText("Select date")

            val datePicker = builder
                .setSelection(calendar.timeInMillis)
                .setTheme(R.style.ThemeOverlay_App_Calendar)
                .build()

            datePicker.addOnPositiveButtonClickListener { selection ->

                calendar.time = Date(selection)

                // The truncated value is used only for the displayed date text, while the label
                // reads the untruncated calendar.
                val selectedDate = handlerDateTime.truncateHour((calendar.time))

                // Must run before sync, because populateList queries by this label's text.
                dayOfWeekText.text = handlerDateTime.getDayOfWeek(calendar)

                dateText.text = sdf.format(selectedDate)

                // An empty message makes sync skip its toast after a date change.
                sync("")
            }

            datePicker.show(fm, "calendar")
        }

        return view
    }

    fun sync(message: String= "Sync"){

        // Clears the list first because populateList only appends, so a refresh would otherwise
        // duplicate rows.
        recyclerViewAdapter.clearList()

        this.activity.loading(true)

        activity.retrieveRoutePlanningList {
            populateList {
                // With the default message, "Sync" is toasted after each manual refresh.
                if (message.isNotEmpty())
                    handlerAlert.setToast(message)

                this.activity.loading(false)
            }
        }
    }

    fun setNoItem(noItem: Boolean){

        val visibility = if (noItem) View.VISIBLE else View.GONE

        val slide = Slide(Gravity.BOTTOM)
            .setDuration(100)
            .addTarget(noItemFrame)

        val parent = noItemFrame.parent as ViewGroup

        // Starting the delayed transition before changing visibility makes the frame slide in from
        // the bottom or out over 100 ms.
        TransitionManager.beginDelayedTransition(parent, slide)

        noItemFrame.visibility = visibility

    }

    private fun populateList(onFinish: () -> Unit){

        // For example, a label of "Monday" becomes "MONDAY" and matches any row whose column
        // contains that substring.
        val dayOfWeek = dayOfWeekText.text.toString().uppercase()

        // MORNING
        var where = "morning like '%$dayOfWeek%'"
        // A row listed in both the morning and afternoon columns is added twice, once for each day
        // parting.
        var sqLiteDataArray = handlerSQlite.getData(where, "route_planning")

        for (sqLiteData in sqLiteDataArray){

            val routePlanning = RoutePlanning().populateFromSQLite(handlerSQlite, sqLiteData)

            routePlanning.currentDayParting = DayParting.MORNING

            recyclerViewAdapter.addItem(routePlanning)
        }

        // AFTERNOON
        where = "afternoon like '%$dayOfWeek%'"
        sqLiteDataArray = handlerSQlite.getData(where, "route_planning")

        for (sqLiteData in sqLiteDataArray){

            val routePlanning = RoutePlanning().populateFromSQLite(handlerSQlite, sqLiteData)

            routePlanning.currentDayParting = DayParting.AFTERNOON

            recyclerViewAdapter.addItem(routePlanning)
        }

        // Morning rows come before afternoon rows, and the empty-state frame shows only when
        // neither query returned a row.
        setNoItem(recyclerViewAdapter.itemCount == 0)

        onFinish()
    }
}
