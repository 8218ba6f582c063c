/*
 * Drives the customer, cash customer, product and route planning screens under Robolectric from
 * the main activity, as a user would, and checks what their lists show against the seeded backend
 * data, plus the SQLite round trip of the profile classes. Each test starts the app through
 * AppDriver, opens a drawer section with open, then changes it through type, sync, pick or openRow
 * and reads it back with rows. The helpers idle the main looper for fixed or conditional spans, so
 * each assertion reads the screen only after pending loads and filters have run. One test moves
 * the default time zone, and restoreZone puts it back after every test.
 */
package com.rentanor

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import backend.obj
import com.google.android.material.navigation.NavigationView
import com.rentanor.login.activities.ActivityLogin
import com.rentanor.main.activities.ActivityMain
import com.rentanor.main.activities.ActivityWebView
import com.rentanor.main.activities.BaseActivity
import com.rentanor.modules.customer.activities.ActivityCustomer
import com.rentanor.modules.stock_item.activities.ActivityStockItemInfo
import com.rentanor.profiles.Customer
import com.rentanor.profiles.RoutePlanning
import com.rentanor.profiles.Site
import com.rentanor.profiles.StockItem
import com.rentanor.profiles.UOM
import com.rentanor.enums.DayParting
import com.rentanor.views.MaterialEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.TimeZone
import com.google.android.material.R as M
import com.rentanor.modules.cash_customer.activities.ActivityCustomer as ActivityCashCustomer

@RunWith(RobolectricTestRunner::class)
class CustomersProductsRoutesTest {
    /**
     * Rows as the customer list shows them: code, name, telephone, address, in that order.
     */
    private val sunrise = listOf("C001", "Sunrise Mini Market", "03-1111 0001", "1 Market Street")
    private val harbour = listOf("C002", "Harbour Cafe", "03-1111 0002", "22 Pier Road")
    /**
     * Read when the test instance is built, before any test changes the default, so restoreZone
     * can put back the host's zone.
     */
    private val zone = TimeZone.getDefault()

    @Test
    fun customerListLoadsFiltersAndSyncs() {
        val main = AppDriver.startMain()
        val list = open(main, R.id.customer_list)
        // The seed holds four customers; the first two rows are checked in full to pin the order
        // the list keeps.
        assertEquals(4, rows(list).size)
        assertEquals(listOf(sunrise, harbour), rows(list).take(2))
        type(main, "harb")
        assertEquals(listOf(harbour), rows(list))
        // A lower case query still finds the code, so matching ignores case and covers codes as
        // well as names.
        type(main, "c004")
        assertEquals(listOf("City Canteen"), rows(list).map { it[1] })
        sync(main)   // with the search typed, its rows stay shown
        assertEquals(listOf("City Canteen"), rows(list).map { it[1] })
        // Clearing the query brings every row back, and a sync afterwards keeps all four.
        type(main, "")
        assertEquals(4, rows(list).size)
        sync(main)
        assertEquals(4, rows(list).size)
    }

    @Test
    fun customerDetailsShowInfoSitesStatementAndItsPdf() {
        // Documents are added to the backend before the app starts, so the statement page of
        // customer C001 finds them when it loads.
        val docs = AppDriver.backend.documents
        docs.all("invoice").add(obj("id" to "9001", "document_no" to "INV-T1", "document_date" to "2020-01-10", "customer_code" to "C001", "total_amount" to "100.00"))
        docs.all("return_order").add(obj("id" to "9002", "document_no" to "RO-T1", "document_date" to "2020-01-20", "customer_code" to "C001", "total_amount" to "30.00"))
        val main = AppDriver.startMain()
        // Set after startup but before the customer screen opens and before the range is picked,
        // so the picker's chosen days are converted under this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York")) // behind UTC: the picked days stay the days picked
        val customer = openRow(main, open(main, R.id.customer_list), 0, ActivityCustomer::class.java)
        assertEquals("03-1111 0001", customer.findViewById<MaterialEditText>(R.id.telephone).text)
        assertEquals("Mr. Lee", customer.findViewById<MaterialEditText>(R.id.contact_person).text)

        // Pager pages are found by the tag the pager gives each fragment, here the second page.
        val sites = page(customer, 1)
        assertEquals(listOf(listOf("S001", "Sunrise Main", "1 Market Street"), listOf("S002", "Sunrise Annex", "3 Market Street")), rows(sites.findViewById(R.id.recycler_view)))
        sites.findViewById<MaterialEditText>(R.id.search).text = "annex"
        assertEquals(listOf("S002"), rows(sites.findViewById(R.id.recycler_view)).map { it[0] })

        val statement = page(customer, 2)
        val today = LocalDate.now()
        // With no range picked, the statement covers today alone.
        assertEquals("[$today - $today]", statement.findViewById<TextView>(R.id.date_range_text).text)
        statement.findViewById<View>(R.id.calendar_button).performClick()
        // The dates are typed into the picker's text fields, month first.
        pick(customer, customer.supportFragmentManager.findFragmentByTag("f2")!!, "date_range_picker", M.id.mtrl_picker_text_input_range_start to "01/01/2020", M.id.mtrl_picker_text_input_range_end to "01/31/2020")
        assertEquals("[2020-01-01 - 2020-01-31]", statement.findViewById<TextView>(R.id.date_range_text).text)
        // Worked balance: opening 250.00, plus the invoice's 100.00 debit gives 350.00, minus the
        // return order's 30.00 credit gives 320.00.
        assertEquals("250.00", statement.findViewById<TextView>(R.id.opening_balance).text)
        assertEquals(listOf(
            listOf("2020-01-10", "Outstanding", "INV-T1", "Invoice", "Debit", "100.00", "Credit", "0.00", "Balance", "350.00"),
            listOf("2020-01-20", "Cleared", "RO-T1", "Return Order", "Debit", "0.00", "Credit", "30.00", "Balance", "320.00"),
        ), rows(statement.findViewById(R.id.recycler_view)))

        statement.findViewById<View>(R.id.btn_generate_pdf).performClick()
        // The PDF button starts a web view screen; its last loaded URL names the customer id and
        // the picked range, and the bytes it serves must begin with the PDF header.
        val web = AppDriver.follow(customer, ActivityWebView::class.java)
        val url = shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        assertEquals("http://127.0.0.1:8765/prack/v2/media/soa_pdf/101/consignment-report-2020-01-01-to-2020-01-31.pdf", url)
        assertTrue(URL(url).readBytes().decodeToString().startsWith("%PDF"))
    }

    @Test
    fun cashCustomerListFiltersAndOpensDetails() {
        val main = AppDriver.startMain()
        val list = open(main, R.id.cash_customer_list)
        // Cash customers are a separate list with their own codes; the search below matches on the
        // name.
        assertEquals(listOf("CC001", "CC002"), rows(list).map { it[0] })
        type(main, "stall")
        assertEquals(listOf(listOf("CC002", "Roadside Stall", "Km 5 Old Road")), rows(list))
        val details = openRow(main, list, 0, ActivityCashCustomer::class.java)
        assertEquals("03-2222 0002", details.findViewById<MaterialEditText>(R.id.contact).text)
        assertEquals("Cash only", details.findViewById<MaterialEditText>(R.id.remark).text)
        // The latitude field is hidden for this cash customer.
        assertEquals(View.GONE, details.findViewById<View>(R.id.latitude).visibility)
    }

    @Test
    fun productListLoadsInBatchesFiltersSyncsAndOpensInfo() {
        val main = AppDriver.startMain()
        val list = open(main, R.id.stock_item_list)
        // Products arrive in batches, so the test polls until all 28 are listed instead of reading
        // once; idleUntil reports whether the condition came true.
        assertTrue(AppDriver.idleUntil { rows(list).size == 28 })
        type(main, "juice")
        assertEquals(listOf(listOf("P003", "Orange Juice 1L", "PC"), listOf("P004", "Apple Juice 1L", "PC")), rows(list))
        sync(main)   // with the search typed, its rows stay shown
        assertEquals(listOf("P003", "P004"), rows(list).map { it[0] })
        // Position 1 is the second juice row, P004, since the filtered order is P003 then P004.
        val info = openRow(main, list, 1, ActivityStockItemInfo::class.java)
        assertEquals(listOf("P004", "Apple Juice 1L", "PC"), listOf(R.id.code, R.id.name, R.id.base_uom).map { info.findViewById<MaterialEditText>(it).text })
        type(main, "")
        sync(main)
        // After the query is cleared and a sync runs, the full 28 rows are back.
        assertEquals(28, rows(list).size)
    }

    @Test
    fun routePlanningShowsTodayAnotherDateSyncsAndOpensCustomer() {
        val main = AppDriver.startMain()
        val list = open(main, R.id.route_planning)
        // Only weekdays are in the plan, so on a weekend today's list must be empty, which the
        // elvis fallback below covers.
        val plan = mapOf(   // alice's plan in the seed
            DayOfWeek.MONDAY to listOf(listOf("C001", "Sunrise Mini Market", "Morning"), listOf("C003", "Green Valley Grocer", "Afternoon")),
            DayOfWeek.TUESDAY to listOf(listOf("C002", "Harbour Cafe", "Morning")),
            DayOfWeek.WEDNESDAY to listOf(listOf("C003", "Green Valley Grocer", "Afternoon")),
            DayOfWeek.THURSDAY to listOf(listOf("C001", "Sunrise Mini Market", "Morning")),
            DayOfWeek.FRIDAY to listOf(listOf("C002", "Harbour Cafe", "Afternoon")))
        val today = LocalDate.now().dayOfWeek
        // The day label is upper-cased and compared with the enum name, so its case in the layout
        // does not matter.
        assertEquals(today.name, main.findViewById<TextView>(R.id.day_of_week).text.toString().uppercase())
        assertEquals(plan[today] ?: emptyList<List<String>>(), rows(list).map(::route))

        main.findViewById<View>(R.id.date_card_view).performClick()
        // The picked date is a Monday; the screen shows it day first, as the next line checks.
        pick(main, main.supportFragmentManager.findFragmentByTag("Route Planning")!!, "calendar", M.id.mtrl_picker_text_input_date to "01/05/2026")
        assertEquals(listOf("Monday", "05/01/2026"), listOf(R.id.day_of_week, R.id.date).map { main.findViewById<TextView>(it).text.toString() })
        assertEquals(plan[DayOfWeek.MONDAY], rows(list).map(::route))
        // With the cached plan deleted, only a real fetch on Sync can bring the Monday rows back,
        // so this proves Sync goes to the backend.
        main.handlerSQLite.deleteAll("route_planning")   // Sync must fetch the plan again, not re-list the cache
        shadowOf(main).clickMenuItem(R.id.action_button)
        AppDriver.idleUntil { ShadowToast.getTextOfLatestToast() == "Sync" }
        assertEquals(plan[DayOfWeek.MONDAY], rows(list).map(::route))

        // Row 1 of Monday's plan is the afternoon visit, customer C003.
        val customer = openRow(main, list, 1, ActivityCustomer::class.java)
        assertEquals(listOf("C003", "03-1111 0003"), listOf(R.id.code, R.id.telephone).map { customer.findViewById<MaterialEditText>(it).text })
    }

    @Test
    fun pagedStockDownloadStoresEveryBatchAndStopsOnAnExpiredSession() {
        val main = AppDriver.startMain()
        var done = 0
        // retrieveStockList calls its callback once the paged download ends; the counter records
        // how often that happens.
        main.retrieveStockList { done++ }
        AppDriver.idleUntil { done == 1 }
        assertEquals(28, main.handlerSQLite.getAllData("stock_item").size)
        // P025 carries two units, so units are stored per item as separate rows.
        assertEquals(listOf("PC", "CTN"), main.handlerSQLite.getData("stock_item_code = 'P025'", "uom").map { it["code"] })
        // Expiring the session makes the next download fail; earlier starts are drained first so
        // the next started activity is the redirect.
        AppDriver.backend.expire("alice")
        dropStarted(main)
        main.retrieveStockList { done++ }
        AppDriver.idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(ActivityLogin::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals("Your session has expired. Please log in again.", ShadowToast.getTextOfLatestToast())
        // Still 1: on an expired session the callback is not called, and the app goes to the login
        // screen with a toast instead.
        assertEquals(1, done)
    }

    @Test
    fun profilesRoundTripThroughSQLite() {
        val main = AppDriver.startMain()
        val db = main.handlerSQLite
        // Empties every table this test writes to, so each single() below sees exactly the row it
        // wrote.
        db.deleteAll("customer"); db.deleteAll("site"); db.deleteAll("cash_customer"); db.deleteAll("route_planning")
        // Codes and names with an apostrophe check that values reach SQL properly quoted.
        Customer(id = "7", code = "O'N1", name = "O'Neil", telephone = "555", sites = arrayListOf(Site(id = "1", code = "X1", name = "Yard")))
            .createSQLite(db, hashMapOf("table_name" to "customer"))
        val read = Customer().populateFromSQLite(db, db.getAllData("customer").single())
        // telephone is stored under the contact column and read back into both contact and
        // telephone.
        assertEquals(listOf("O'N1", "555", "555", "Yard"), listOf(read.code, read.contact, read.telephone, read.sites.single().name))
        read.telephone = "556"
        read.updateSQLite(db, hashMapOf("table_name" to "customer"))
        // Updating telephone rewrites the contact column.
        assertEquals("556", db.getAllData("customer").single()["contact"])
        // The same Customer class writes to the cash customer table when table_name says so, and
        // its contact comes back as telephone.
        Customer(id = "8", code = "CC9", contact = "777").createSQLite(db, hashMapOf("table_name" to "cash_customer"))
        assertEquals("777", Customer().populateFromSQLite(db, db.getAllData("cash_customer").single()).telephone)

        StockItem(id = "1", code = "Z'1", name = "Zinc", baseUOM = "PC", uomList = arrayListOf(UOM("PC", "1.0"), UOM("BOX", "6"))).createSQLite(db)
        // The quote in Z'1 is doubled inside the SQL literal, as SQL requires.
        val item = StockItem().populateFromSQLite(db, db.getData("code = 'Z''1'", "stock_item").single())
        // A rate written as 1.0 is read back as 1, while 6 stays 6.
        assertEquals(listOf("PC" to "1", "BOX" to "6"), item.uomList.map { it.code to it.rate })

        // Days are folded per day parting: the two morning visits join into one comma list in
        // written order, and the afternoon visit goes into its own column.
        RoutePlanning(Customer(id = "7", code = "O'N1", name = "O'Neil"), days = arrayListOf(
            DayOfWeek.MONDAY to DayParting.MORNING, DayOfWeek.FRIDAY to DayParting.MORNING, DayOfWeek.MONDAY to DayParting.AFTERNOON)).createSQLite(db)
        val row = db.getAllData("route_planning").single()
        assertEquals(listOf("MONDAY,FRIDAY", "MONDAY"), listOf(row["morning"], row["afternoon"]))
        // The route row's customer is restored in full, name included.
        assertEquals("O'Neil", RoutePlanning().populateFromSQLite(db, db.getData("morning like '%FRIDAY%'", "route_planning").single()).customer.name)
    }

    /**
     * Runs after every test, so the zone change in the statement test cannot leak into later
     * tests.
     */
    @After fun restoreZone() = TimeZone.setDefault(zone)

    /** A route row as code, name, day parting. */
    private fun route(row: List<String>) = row.partition { it == "Morning" || it == "Afternoon" }.let { it.second + it.first }

    /** Opens a drawer section as the user does and waits for its list to load. */
    private fun open(main: ActivityMain, item: Int): RecyclerView {
        // Fires the drawer item's action directly, as a tap on the menu entry would, without
        // opening the drawer.
        main.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(item, 0)
        // A fixed idle first lets the section's fragment start and raise its progress frame, so
        // the wait below does not end before loading has begun.
        AppDriver.idleFor(400)
        // Waits for anything but VISIBLE, so a GONE or INVISIBLE progress frame both count as
        // loaded.
        AppDriver.idleUntil { main.findViewById<View>(R.id.progress_frame).visibility != View.VISIBLE }
        // Sections show their list under the same recycler_view id, so this is the list of the
        // section just opened.
        return main.findViewById(R.id.recycler_view)
    }

    /** Taps the toolbar's Sync and waits until it has reloaded the list. */
    private fun sync(main: ActivityMain) {
        shadowOf(main).clickMenuItem(R.id.action_button)
        // The toast with the text Sync marks the end of the reload.
        AppDriver.idleUntil { ShadowToast.getTextOfLatestToast() == "Sync" }
        // Clearing toasts makes the next sync wait for its own toast; without this the previous
        // Sync toast would end the next wait at once.
        ShadowToast.reset()
    }

    private fun type(main: ActivityMain, text: String) {
        // Sets the search field directly; the short idle lets the list apply the filter before
        // rows are read.
        main.findViewById<MaterialEditText>(R.id.search).text = text
        AppDriver.idleFor(100)
    }

    /** Taps row [position] of [list] and returns the screen it starts, its data loaded. */
    private fun <T : Activity> openRow(from: Activity, list: RecyclerView, position: Int, screen: Class<T>): T {
        AppDriver.idleFor(100)
        // Drains earlier starts so follow below picks up the activity this tap starts, not an
        // older one.
        dropStarted(from)
        // The tap goes to the row's card view; the holder must be attached, so the position has to
        // be laid out on screen or the !! fails.
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.card_view).performClick()
        // The stand-in answers only once the new screen has drawn its first frame, as a network would.
        val next = synchronized(AppDriver.backend) { AppDriver.follow(from, screen).also { AppDriver.idleFor(100) } }
        // The safe call lets a screen with no progress frame pass at once.
        AppDriver.idleUntil { next.findViewById<View>(R.id.progress_frame)?.visibility != View.VISIBLE }
        AppDriver.idleFor(100)
        return next
    }

    /** Forgets what [activity] started so far (the main screen's permission request among them). */
    private fun dropStarted(activity: Activity) {
        // Each read of nextStartedActivity removes that intent from the shadow's queue, so the
        // empty loop body is enough to empty it.
        while (shadowOf(activity).nextStartedActivity != null) continue
    }

    /** The view of page [index] of a pager screen. */
    private fun page(activity: FragmentActivity, index: Int): View = activity.supportFragmentManager.findFragmentByTag("f$index")!!.requireView()

    /** In the date picker [fragment] shows under [tag]: switches to typed input, types each field, confirms, waits for the reload. */
    private fun pick(activity: BaseActivity, fragment: Fragment, tag: String, vararg fields: Pair<Int, String>) {
        AppDriver.idleFor(100)
        // The picker dialog lives in the child fragment manager of the fragment that opened it,
        // under the given tag.
        val dialog = (fragment.childFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!
        // The header toggle switches the picker from the calendar to typed text fields, which the
        // loop below fills.
        dialog.findViewById<View>(M.id.mtrl_picker_header_toggle).performClick()
        AppDriver.idleFor(100)
        fields.forEach { (id, text) -> dialog.findViewById<com.google.android.material.textfield.TextInputLayout>(id).editText!!.setText(text) }
        dialog.findViewById<View>(M.id.confirm_button).performClick()
        // A longer idle after confirming lets the dialog close and the screen start its reload
        // before the progress wait.
        AppDriver.idleFor(400)
        AppDriver.idleUntil { activity.findViewById<View>(R.id.progress_frame)?.visibility != View.VISIBLE }
        AppDriver.idleFor(100)
    }

    /** The shown texts of every row of [list], each row bound as the list binds it. */
    private fun rows(list: RecyclerView): List<List<String>> {
        AppDriver.idleFor(100)
        val adapter = list.adapter!!
        // Creates and binds a new holder for each adapter position instead of reading attached
        // children, so rows outside the visible area are included too.
        return (0 until adapter.itemCount).map {
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(it))
            adapter.bindViewHolder(holder, it)
            AppDriver.texts(holder.itemView)
        }
    }
}
