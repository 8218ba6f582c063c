/*
 * Checks the core screens end to end in Robolectric. Each test goes through AppDriver from the
 * splash and login to the screen under test and acts as a user would through menus, buttons and
 * dialogs. It then checks toasts, toolbar titles, preferences, the user file, started activities
 * and SQLite row counts. Expected counts and texts are those the test backend serves, so changing
 * its data changes these assertions.
 */
package com.rentanor

import android.app.DownloadManager
import android.content.Context
import android.database.DatabaseUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import com.github.mikephil.charting.charts.Chart
import com.github.mikephil.charting.data.DataSet
import com.github.mikephil.charting.data.PieEntry
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView
import com.rentanor.AppDriver.idleFor
import com.rentanor.AppDriver.idleUntil
import com.rentanor.AppDriver.texts
import com.rentanor.login.activities.ActivityLogin
import com.rentanor.main.activities.ActivityMain
import com.rentanor.main.activities.BaseActivity
import com.rentanor.views.MaterialDropdown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 1 to 8: start, login, the main screen, its drawer, sign-out, settings and the app version. */
@RunWith(RobolectricTestRunner::class)
class CoreJobsTest {

    /** The main screen as AppDriver starts it, with the activities it asked for so far set aside. */
    private fun startMain(user: String = "alice", password: String = "alice123") =
        AppDriver.startMain(user, password).also { shadowOf(it).clearNextStartedActivities() }

    /**
     * Text of the latest toast, or null when none was shown since the last reset.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Picks the drawer item as the user does and waits for the section to open and load. */
    private fun open(main: ActivityMain, itemId: Int) {
        // Runs the drawer item's action as a tap would, without the drawer needing to be open.
        main.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(itemId, 0)
        idleFor(400)
        // The section counts as loaded once the progress frame is hidden. The wait gives up after
        // 5 seconds without failing.
        idleUntil(5000) { main.findViewById<View>(R.id.progress_frame).visibility != View.VISIBLE }
    }

    private fun title(main: ActivityMain) = main.findViewById<MaterialToolbar>(R.id.toolbar).title.toString()

    /** Picks [text] from the dropdown's list, as a tap on that row does. */
    private fun confirm(activity: BaseActivity) {
        // Presses OK on the alert held by the fragment tagged "Dialog Generic". The idle before
        // lets the dialog appear, and the idle after runs its action.
        idleFor(100)
        val dialog = (activity.fm.findFragmentByTag("Dialog Generic") as DialogFragment).dialog as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleFor(100)
    }

    /**
     * Row count of a table in the database that the activity's handlerSQLite opens.
     */
    private fun count(activity: BaseActivity, table: String) = DatabaseUtils.queryNumEntries(activity.handlerSQLite.readableDatabase, table)

    @Test
    fun job1_splashWithValidTokenOpensMain() {
        // The first sign-in leaves a stored session token, so the later splash skips login and
        // must start the main screen. follow throws if the splash started anything else.
        startMain()
        AppDriver.follow(AppDriver.splash(), ActivityMain::class.java)
    }

    @Test
    fun job2_loginStoresUserAndTokenAndOpensMain() {
        val login = AppDriver.signIn("bob", "bob123") as BaseActivity
        AppDriver.follow(login, ActivityMain::class.java)
        // A successful login stores a non-empty token, writes the user file with the typed
        // username and shows a welcome toast naming the user.
        assertTrue(login.getFromPreference("session_token").isNotEmpty())
        assertEquals("bob", login.handlerFiles.readFile("user", com.rentanor.profiles.User::class.java).username)
        assertEquals("Welcome, Bob Lim", toast())
    }

    @Test
    fun job3_mainLoadsProfilesShowsDashboardAndOpensDrawerWithUser() {
        val main = startMain()
        // Each profile table must hold exactly the rows the backend serves for this user, so a
        // duplicate insert or a skipped table changes a count.
        assertEquals("Demo Field Sales Sdn Bhd", main.getFromPreference("company_name"))
        assertEquals(3L, count(main, "payment_mode"))
        assertEquals(3L, count(main, "warehouse"))
        assertEquals(3L, count(main, "route"))
        assertEquals(3L, count(main, "price_group"))
        assertEquals(3L, count(main, "vendor"))
        assertEquals(4L, count(main, "customer"))
        assertEquals(28L, count(main, "stock_item"))
        assertEquals("Dashboard", title(main))
        // The first ImageButton among the toolbar's children is tapped as the drawer toggle.
        val toolbar = main.findViewById<MaterialToolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // The drawer slides by its scroller. The clock is moved 50 ms twenty times, one second in
        // all, with computeScroll called after each step so the drawer settles open.
        repeat(20) { idleFor(50); drawer.computeScroll() }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        val header = main.findViewById<NavigationView>(R.id.navigation_view).getHeaderView(0)
        assertTrue(texts(header).contains("Alice Tan"))
    }

    @Test
    fun job4_dashboardShowsCardsAndChartsWithTheirData() {
        // An invoice dated today for this user is added before sign-in, so the today figures and
        // the customer pie have data to show.
        AppDriver.backend.documents.all("invoice").add(backend.obj("id" to "9001", "document_no" to "INV-T4", "owner" to "carol",
            "document_date" to java.time.LocalDate.now().toString(), "customer_name" to "Harbour Cafe", "total_amount" to "150.00"))
        val main = startMain("carol", "carol123")
        // Five children, one per card or chart, mark the dashboard as built. The chart list below
        // keeps that order, so index 2 is the seven-day sales chart.
        assertTrue(idleUntil { main.findViewById<ViewGroup>(R.id.dashboard_layout)?.childCount == 5 })
        val dashboard = main.findViewById<ViewGroup>(R.id.dashboard_layout)
        val shown = texts(dashboard)
        for (title in listOf("Sales Today", "Sales Orders Today", "Sales - Last 7 Days", "Quantity Moved - Last 7 Days", "Sales by Customer - This Month"))
            assertTrue(title, shown.contains(title))
        val charts = (0 until dashboard.childCount).map { dashboard.getChildAt(it).findViewById<Chart<*>>(R.id.chart) }
        assertEquals(listOf("Invoice", "Cash Sales", "Sales Order"), charts[2].data.dataSets.map { it.label })
        assertEquals(listOf("Stock In", "Stock Out", "Returns"), charts[3].data.dataSets.map { it.label })
        val slices = (charts[4].data.dataSets[0] as DataSet<*>).values.map { it as PieEntry }
        assertTrue(slices.any { it.label == "Harbour Cafe" && it.value >= 150f })
        assertFalse(shown.contains("No Data"))
    }

    @Test
    fun job5_drawerOpensEverySectionWithItsTitleAndSyncWhereItActs() {
        val main = startMain()
        val sections = listOf(
            R.id.customer_list to "Customer", R.id.cash_customer_list to "Cash Customer", R.id.stock_item_list to "Product",
            R.id.route_planning to "Route Planning", R.id.sales_order to "Sales Order", R.id.invoice to "Invoice",
            R.id.cash_bill to "Cash Bill", R.id.temp_receipt to "Temporary Receipt", R.id.return_order to "Return Order",
            R.id.stock_in to "Stock In", R.id.stock_out to "Stock Out", R.id.stock_adj to "Stock Adjustment",
            R.id.stock_trf to "Stock Transfer", R.id.settings to "Settings", R.id.dashboard to "Dashboard",
        )
        // Every section must set the toolbar title and resume a fragment tagged with that title.
        // It must show the sync action only for customers, products and route planning.
        for ((id, name) in sections) {
            open(main, id)
            assertEquals(name, title(main))
            assertTrue(name, main.fm.findFragmentByTag(name)!!.isResumed)
            val sync = main.findViewById<MaterialToolbar>(R.id.toolbar).menu.findItem(R.id.action_button)
            assertEquals(name, name in listOf("Customer", "Product", "Route Planning"), sync.isVisible)
        }
        // Emptying the customer table first lets the counts afterwards show that a sync refills it
        // to the served rows.
        main.handlerSQLite.deleteAll("customer")
        for (id in listOf(R.id.customer_list, R.id.stock_item_list, R.id.route_planning)) {
            open(main, id)
            ShadowToast.reset()
            // Each of the three sync actions must end with a "Sync" toast. The wait asserts with
            // the section title as its message.
            main.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_button, 0)
            assertTrue(title(main), idleUntil { toast() == "Sync" })
        }
        assertEquals(3L, count(main, "vendor"))
        assertEquals(4L, count(main, "customer"))
        assertEquals(28L, count(main, "stock_item"))
    }

    @Test
    fun job6_signOutAsksThenClearsTokenAndShowsLogin() {
        val main = startMain()
        main.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.logout, 0)
        // Sign-out asks first: nothing is started until the dialog is confirmed. After that the
        // token is cleared and the login screen is started.
        assertNull(shadowOf(main).peekNextStartedActivity())
        confirm(main)
        assertEquals("", main.getFromPreference("session_token"))
        AppDriver.follow(main, ActivityLogin::class.java)
    }

    @Test
    fun job7_settingsKeepPaperSizePrintingAndPrinter() {
        // The printer is paired before the main screen starts, so the settings list can offer it.
        AppDriver.pairPrinter("PT-210")
        val main = startMain()
        open(main, R.id.settings)
        AppDriver.pick(main.findViewById(R.id.printer_paper_size), "80MM")
        AppDriver.pick(main.findViewById(R.id.sales_document_printing), "NO")
        AppDriver.pick(main.findViewById(R.id.printer_selection), "PT-210")
        assertEquals("80MM", main.getFromPreference("paper_size"))
        assertEquals("NO", main.getFromPreference("document_printing"))
        assertEquals("PT-210", main.getFromPreference("printer"))
        // Leaving for the dashboard and coming back checks that the dropdowns are filled from the
        // stored choices.
        open(main, R.id.dashboard)
        open(main, R.id.settings)
        assertEquals("PT-210", main.findViewById<MaterialDropdown>(R.id.printer_selection).text)
        assertEquals("80MM", main.findViewById<MaterialDropdown>(R.id.printer_paper_size).text)
    }

    @Test
    fun job8_updateDialogShowsUserAndVersionAndDownloadsNewerVersion() {
        val main = startMain()
        // Tapping the profile image in the drawer header opens the update dialog, which shows the
        // username and the version.
        main.findViewById<NavigationView>(R.id.navigation_view).getHeaderView(0).findViewById<View>(R.id.profile_image).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val shown = texts(dialog.window!!.decorView)
        assertTrue(shown.toString(), shown.containsAll(listOf("alice", "1.0.0")))
        val button = dialog.findViewById<Button>(R.id.updateAppButton)
        button.performClick()
        // The download manager's shadow counts enqueued requests. Exactly one must appear, and the
        // button then reads "Downloading....".
        val downloads = shadowOf(main.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertTrue(idleUntil { downloads.requestCount == 1 })
        assertEquals("Downloading....", button.text.toString())
    }
}
