/*
 * Drives the sales order, return order and temporary receipt screens under Robolectric as a user
 * would: from the navigation drawer to the list, then the document screen, then the printer. Each
 * job helper takes a Kind, so one body serves all three types. The @Test methods only pick the
 * Kind and, for printing, a paper size. Documents are seeded straight into AppDriver.backend by
 * seed() and found again on screen through row(). Every tap is followed by AppDriver.idleUntil or
 * idleFor, so steps run in order on the main looper and each lookup sees the screen the previous
 * tap produced.
 */
package com.rentanor

import android.app.Activity
import android.bluetooth.BluetoothSocket
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import backend.obj
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject
import com.rentanor.main.activities.ActivityMain
import com.rentanor.main.activities.BaseActivity
import com.rentanor.modules.stock_item.activities.ActivityStockItem
import com.rentanor.login.activities.ActivityLogin as LoginActivity
import com.rentanor.views.MaterialDropdown
import com.rentanor.views.MaterialEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import com.rentanor.modules.return_order.activities.ActivityDocument as ReturnOrder
import com.rentanor.modules.sales_order.activities.ActivityDocument as SalesOrder
import com.rentanor.modules.temp_receipt.activities.ActivityDocument as TempReceipt

/** Jobs 14 to 18 (list, new, save, open and edit, print) for sales order, return order and temporary receipt. */
@RunWith(RobolectricTestRunner::class)
class OrderReceiptTest {

    /**
     * Ties a document type to four things: its drawer item id, the title the list fragment must
     * carry as its tag, the module name the backend stores it under, and the screen class that
     * opens for it. isOrder is false only for temp_receipt, and it chooses the order or the
     * receipt branch in every job.
     */
    private class Kind(val item: Int, val title: String, val api: String, val screen: Class<out BaseActivity>) {
        val isOrder get() = api != "temp_receipt"
    }

    private val so = Kind(R.id.sales_order, "Sales Order", "sales_order", SalesOrder::class.java)
    private val ro = Kind(R.id.return_order, "Return Order", "return_order", ReturnOrder::class.java)
    private val tr = Kind(R.id.temp_receipt, "Temporary Receipt", "temp_receipt", TempReceipt::class.java)

    @Test fun salesOrderList() = listJob(so)
    @Test fun returnOrderList() = listJob(ro)
    @Test fun tempReceiptList() = listJob(tr)
    @Test fun salesOrderNew() = newOrderJob(so)
    @Test fun returnOrderNew() = newOrderJob(ro)
    @Test fun tempReceiptNew() = newReceiptJob()
    @Test fun salesOrderSave() = saveJob(so)
    @Test fun returnOrderSave() = saveJob(ro)
    @Test fun tempReceiptSave() = saveJob(tr)
    @Test fun salesOrderOpenEdit() = openEditJob(so)
    @Test fun returnOrderOpenEdit() = openEditJob(ro)
    @Test fun tempReceiptOpenEdit() = openEditJob(tr)
    /**
     * The paper size given here sets the line width printJob expects: 32 columns for 58MM and 48
     * for any other size.
     */
    @Test fun salesOrderPrint() = printJob(so, "58MM")
    @Test fun returnOrderPrint() = printJob(ro, "80MM")
    @Test fun tempReceiptPrint() = printJob(tr, "58MM")

    // A rule save rests on: an ended session is refused, nothing is kept and the user is sent to the login screen.
    @Test fun expiredSessionOnSaveLogsOut() {
        val doc = newDocument(AppDriver.startMain(), tr)
        fillReceipt(doc)
        // Counted before the tap, so an unchanged count afterwards shows that the refused save
        // kept nothing.
        val kept = AppDriver.backend.documents.all("temp_receipt").size
        // The backend session is ended between filling the form and tapping save, so it is the
        // save request itself that meets the ended session.
        AppDriver.backend.expire("alice")
        doc.findViewById<View>(R.id.action_button).performClick()
        // Passes only once the document screen has started the login screen; idleUntil keeps
        // running the looper until then or gives up.
        assertTrue(AppDriver.idleUntil { shadowOf(doc).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name })
        assertTrue(ShadowToast.showedToast("Your session has expired. Please log in again."))
        assertEquals(kept, AppDriver.backend.documents.all("temp_receipt").size)
    }

    // The return order's Sync on the product picker reloads it and ends its spinner.
    @Test fun returnOrderStockListSyncEnds() {
        val doc = newDocument(AppDriver.startMain(), ro)
        fillOrder(doc)
        tapTabFab(doc)
        shadowOf(doc).clickMenuItem(R.id.action_button)
        assertTrue(AppDriver.idleUntil { ShadowToast.showedToast("Synced") })
        // The spinner checked is the one inside the fragment in fragment_container, which is the
        // picker's own, not the document screen's.
        assertEquals(View.GONE, doc.findViewById<View>(R.id.fragment_container).findViewById<View>(R.id.progress_frame).visibility)
        assertTrue(row(doc.findViewById(R.id.fragment_container), "P003").isShown)
    }

    // Job 17: a receipt whose details no longer load (gone from the server) offers no Edit or Print.
    @Test fun tempReceiptOpenFailedOffersNoEditOrPrint() {
        val number = seed(tr, "alice", LocalDate.now().toString(), "C001")
        val main = AppDriver.startMain()
        val list = open(main, tr)
        // Removed only after the list has opened, so the row is still listed but loading its
        // details from the server fails.
        AppDriver.backend.documents.all(tr.api).removeIf { it.get("document_no").asString == number }
        row(list.requireView().findViewById(R.id.recycler_view), number).performClick()
        val doc = AppDriver.follow(main, tr.screen)
        // Waits for the load to end either way before the toolbar menu is read.
        AppDriver.idleUntil { doc.progressHidden() }
        val menu = doc.findViewById<Toolbar>(R.id.toolbar).menu
        assertFalse(menu.findItem(R.id.edit_button).isVisible || menu.findItem(R.id.print_button).isVisible)
    }

    // Job 14: today's documents of the user, grouped, filtered by the search text; the filter refuses an inverted range.
    private fun listJob(kind: Kind) {
        val today = LocalDate.now().toString()
        // Two documents dated today for two different customers, and one dated 2020-01-15 that the
        // default list must leave out until the date filter is widened.
        val a = seed(kind, "bob", today, "C001")
        val b = seed(kind, "bob", today, "C002")
        val old = seed(kind, "bob", "2020-01-15", "C001")
        // Signs in as the same user the three documents were seeded under, because the list shows
        // only that user's documents.
        val main = AppDriver.startMain("bob", "bob123")
        val list = open(main, kind)
        val rv = list.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Waits until both numbers and today's date are listed; the rows read right after that
        // serve as the reference order for the later checks.
        assertTrue(AppDriver.idleUntil { AppDriver.texts(rv).containsAll(listOf(a, b, today)) })
        val shown = AppDriver.texts(rv)
        assertFalse(old in shown)
        // Each group header is followed by its document number and date. seed() maps C001 to the
        // first customer name and any other code to the second, so a sits under the first header
        // and b under the second.
        if (kind.isOrder) assertEquals(listOf("Sunrise Mini Market", a, today, "Harbour Cafe", b, today), shown)
        else assertEquals(listOf("C001", a, today, "C002", b, today), shown) // grouped by whom each was received from
        // Searching b's full number must leave b listed and drop a.
        list.requireView().findViewById<MaterialEditText>(R.id.search).text = b
        AppDriver.idleFor(100)
        assertTrue(b in AppDriver.texts(rv) && a !in AppDriver.texts(rv))
        if (!kind.isOrder) { // "00" is in each header and each number: every receipt still shows once
            list.requireView().findViewById<MaterialEditText>(R.id.search).text = "00"
            AppDriver.idleFor(100)
            assertEquals(shown, AppDriver.texts(rv))
        } else { // a search that a customer name and the numbers both match lists each document once
            // Only the first character of a's number is searched. Counting a's rows catches a
            // document that is listed both under a matching header and as a matching number.
            list.requireView().findViewById<MaterialEditText>(R.id.search).text = a.take(1)
            AppDriver.idleFor(100)
            assertEquals(1, AppDriver.texts(rv).count { it == a })
        }
        // Cleared so that the date filter below is checked against the unfiltered list.
        list.requireView().findViewById<MaterialEditText>(R.id.search).text = ""

        list.requireView().findViewById<View>(R.id.calendar_button).performClick()
        AppDriver.idleFor(100)
        // The filter dialog belongs to the list fragment's child fragment manager and is found
        // there by its tag.
        val filter = dialog(list.childFragmentManager, "Dialog Filter")
        val view = filter.dialog!!.window!!.decorView
        // Dates are dd/MM/yyyy, so this range runs from 1 February 2020 back to 1 January 2020.
        // That range is inverted, and the positive button must leave the dialog open with its
        // error message shown.
        view.findViewById<MaterialEditText>(R.id.start_date).text = "01/02/2020"
        view.findViewById<MaterialEditText>(R.id.end_date).text = "01/01/2020"
        (filter.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(filter.dialog!!.isShowing && view.findViewById<View>(R.id.error_message).isShown)
        // The range from 1 January 2020 to 31 December 2099 contains the 2020-01-15 document, so
        // all three numbers must appear and the range label must show the start date.
        view.findViewById<MaterialEditText>(R.id.start_date).text = "01/01/2020"
        view.findViewById<MaterialEditText>(R.id.end_date).text = "31/12/2099"
        (filter.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.idleUntil { old in AppDriver.texts(rv) }
        assertTrue(AppDriver.texts(rv).containsAll(listOf(old, a, b)))
        assertTrue(list.requireView().findViewById<TextView>(R.id.filter_range).text.contains("01/01/2020"))
        if (kind == so) { // rebuilt by the host (rotation, process restore), the list loads again
            // Recreating the main screen rebuilds the fragment in fragment_container, and the new
            // fragment must load its rows again without another drawer tap.
            val again = AppDriver.recreate(main).supportFragmentManager.findFragmentById(R.id.fragment_container)!!
            assertTrue(AppDriver.idleUntil { AppDriver.texts(again.requireView().findViewById(R.id.recycler_view)).containsAll(listOf(a, b)) })
        }
    }

    @Test fun salesOrderOpensWhatLoads() = opensWhatLoads(so)
    @Test fun returnOrderOpensWhatLoads() = opensWhatLoads(ro)

    // From the list: an order view.php no longer gives offers no Edit or Print; one with a line missing locally opens.
    private fun opensWhatLoads(kind: Kind) {
        // Two documents seeded for the default user. The one stored last (kept) then has its first
        // line changed to a code and a name that the device is expected not to hold.
        val gone = seed(kind, "alice", LocalDate.now().toString(), "C001")
        val kept = seed(kind, "alice", LocalDate.now().toString(), "C002")
        AppDriver.backend.documents.all(kind.api).last().getAsJsonArray("stock_item")[0].asJsonObject
            .apply { addProperty("stock_code", "P999"); addProperty("stock_name", "Retired Soda") }
        val main = AppDriver.startMain()
        val list = open(main, kind).requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Taps the row, follows to the document screen, and waits for the spinner to clear. It
        // then waits another 500 ms so the toolbar menu reflects the outcome of the load.
        fun view(number: String): BaseActivity {
            row(list, number).performClick()
            val doc = AppDriver.follow(main, kind.screen)
            AppDriver.idleUntil { doc.progressHidden() }
            AppDriver.idleFor(500)
            return doc
        }
        // Waits until gone is listed before its server copy is removed. The tap below then opens a
        // listed document whose details no longer load.
        row(list, gone)
        AppDriver.backend.documents.all(kind.api).removeIf { it.get("document_no").asString == gone }
        val menu = view(gone).findViewById<MaterialToolbar>(R.id.toolbar).menu
        assertFalse(menu.findItem(R.id.edit_button).isVisible || menu.findItem(R.id.print_button).isVisible)
        val doc = view(kept)
        // The P999 line shows with its number and name even though the item is not held locally,
        // and Edit stays offered.
        assertTrue(AppDriver.texts(doc.window.decorView).containsAll(listOf(kept, "P999", "Retired Soda")))
        assertTrue(doc.findViewById<MaterialToolbar>(R.id.toolbar).menu.findItem(R.id.edit_button).isVisible)
    }

    // Job 15 for orders: refused while the customer is missing, then customer, site, lines added, edited and deleted.
    private fun newOrderJob(kind: Kind) {
        val main = AppDriver.startMain()
        val doc = newDocument(main, kind)
        // Opening the lines page's add button with nothing filled in is refused. Both header
        // fields get their error message and a toast is shown.
        tapTabFab(doc)
        assertEquals("Please select customer code", doc.findViewById<MaterialEditText>(R.id.customer_code).error)
        assertEquals("Please enter delivery (site) name", doc.findViewById<MaterialEditText>(R.id.delivery_name).error)
        assertEquals("Please enter all required fields", ShadowToast.getTextOfLatestToast())
        fillOrder(doc)
        // fillOrder added P001 with quantity 2; adding P003 with quantity 3 makes the total items
        // 2 + 3 = 5.0.
        addLine(doc, "P003", "3")
        assertEquals("5.0", doc.findViewById<TextView>(R.id.total_item).text)
        val lines = doc.findViewById<ViewPager2>(R.id.viewpager)
        row(lines, "P001").performClick()
        // The line editor is built from the intent that the document screen started for a result
        // when P001's row was tapped, so it can be driven directly.
        val editor = Robolectric.buildActivity(ActivityStockItem::class.java, shadowOf(doc).peekNextStartedActivityForResult().intent).setup().get()
        editor.findViewById<MaterialEditText>(R.id.quantity).text = "." // a number only begun: no total, not kept
        editor.findViewById<View>(R.id.action_button).performClick()
        // The refused input leaves the line total at 0.00 and puts an error on the quantity field.
        assertEquals("0.00" to "Please enter quantity", editor.findViewById<TextView>(R.id.total_amt).text.toString() to editor.findViewById<MaterialEditText>(R.id.quantity).error)
        // editLine then sets P001 to 4, so the total becomes 4 + 3 = 7.0.
        AppDriver.editLine(doc, "4")
        assertEquals("7.0", doc.findViewById<TextView>(R.id.total_item).text)
        // A long press on P003 asks for confirmation in the generic dialog. Confirming removes the
        // line, leaving 4.0 and no P003 row.
        row(lines, "P003").performLongClick()
        AppDriver.idleFor(100)
        (dialog(doc, "Dialog Generic").dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.idleFor(100)
        assertEquals("4.0", doc.findViewById<TextView>(R.id.total_item).text)
        assertFalse("P003" in AppDriver.texts(lines))
    }

    // Job 15 for the receipt: each missing field refused with its message.
    private fun newReceiptJob() {
        val doc = newDocument(AppDriver.startMain(), tr)
        shadowOf(doc).clickMenuItem(R.id.action_button) // Sync with no list open does nothing
        // action_button here is the screen's save button, tapped while every field is still empty.
        doc.findViewById<View>(R.id.action_button).performClick()
        assertEquals("Please indicate received from who", doc.findViewById<MaterialEditText>(R.id.received_from).error)
        assertEquals("Please indicate received by who", doc.findViewById<MaterialEditText>(R.id.received_by).error)
        assertEquals("Please indicate payment method", doc.findViewById<MaterialDropdown>(R.id.pay_by).error)
        assertEquals("Please input total amount", doc.findViewById<MaterialEditText>(R.id.total_amount).error)
        assertEquals("Please enter all required fields", ShadowToast.getTextOfLatestToast())
        fillReceipt(doc)
        // Switches the payment to Cash and clears the cheque number that fillReceipt had filled
        // in.
        AppDriver.pick(doc.findViewById(R.id.pay_by), "Cash")
        doc.findViewById<MaterialEditText>(R.id.cheque_number).text = ""
        save(doc) // a cash receipt needs no cheque number
    }

    // Job 16: add.php keeps it, its number shows and the screen turns read-only.
    private fun saveJob(kind: Kind) {
        // Signs in as a third user. After the save, the kept document is taken as the last one
        // stored for the module.
        val doc = newDocument(AppDriver.startMain("carol", "carol123"), kind)
        if (kind.isOrder) fillOrder(doc) else fillReceipt(doc)
        save(doc)
        val kept = AppDriver.backend.documents.all(kind.api).last()
        assertEquals(kept.get("document_no").asString, doc.findViewById<MaterialEditText>(R.id.document_number).text)
        // The expected toast is the type and the number followed by saved. For orders, Order is
        // lowered to order, e.g. "Sales order <number> saved"; for receipts it is "Temporary
        // receipt <number> saved".
        assertTrue(ShadowToast.showedToast("${kept.get("document_no").asString} saved".let { (if (kind.isOrder) kind.title.replace("Order", "order") else "Temporary receipt") + " " + it }))
        assertEquals(View.GONE, doc.findViewById<View>(R.id.action_button).visibility)
        if (kind.isOrder) {
            assertEquals("C001", kept.get("customer_code").asString)
            assertEquals("S002", kept.get("site_code").asString)
            assertEquals("03-1111 0001", kept.get("telephone").asString)
            assertEquals("P001", kept.getAsJsonArray("stock_item")[0].asJsonObject.get("stock_code").asString)
            // enable being false on a header field shows that the screen turned read-only after
            // the save.
            assertFalse(doc.findViewById<MaterialEditText>(R.id.customer_code).enable)
        } else {
            assertEquals("Cheque", kept.get("pay_by").asString)
            assertFalse(doc.findViewById<MaterialEditText>(R.id.received_from).enable)
        }
    }

    // Job 17: a document kept on the server, opened from the list of a fresh start through view.php, then Edit, a change, Save through edit.php.
    private fun openEditJob(kind: Kind) {
        // Seeded straight into the backend, so the app knows this document only through the list
        // and view.php.
        val number = seed(kind, "alice", LocalDate.now().toString(), "C001")
        val main = AppDriver.startMain()
        val list = open(main, kind)
        row(list.requireView().findViewById(R.id.recycler_view), number).performClick()
        val doc = AppDriver.follow(main, kind.screen)
        // Waits until the pages' adapter exists and the spinner is gone, so every page has been
        // filled from the load.
        AppDriver.idleUntil { doc.findViewById<ViewPager2>(R.id.viewpager).adapter != null && doc.progressHidden() }
        AppDriver.idleFor(100)
        val shown = AppDriver.texts(doc.window.decorView)
        // For orders, the header, the site and seed()'s single line must show: P001 with quantity
        // 1 and total items 1.0. For receipts, the payer, the receiver, the method and the amount
        // 10.00 must show.
        if (kind.isOrder) assertTrue(shown.toString(), shown.containsAll(listOf(number, "Sunrise Mini Market", "S002", "Sunrise Annex", "P001", "1", "1.0")))
        else assertTrue(shown.toString(), shown.containsAll(listOf(number, "C001", "Bob", "Cash", "10.00")))
        // Only for receipts is Edit checked to be visible before it is tapped; for both kinds the
        // tap must unlock the remark field.
        if (!kind.isOrder) assertTrue(doc.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.edit_button).isVisible)
        shadowOf(doc).clickMenuItem(R.id.edit_button)
        assertTrue(doc.findViewById<MaterialEditText>(R.id.remark).enable)
        doc.findViewById<MaterialEditText>(R.id.remark).text = "deliver before noon"
        // Counted before the save; the same count afterwards shows the save updated the document
        // rather than adding a second one.
        val count = AppDriver.backend.documents.all(kind.api).size
        save(doc)
        assertEquals(count, AppDriver.backend.documents.all(kind.api).size) // edit.php, not a second add
        val kept = AppDriver.backend.documents.all(kind.api).single { it.get("document_no").asString == number }
        assertEquals("deliver before noon", kept.get("remark").asString)
        assertTrue(ShadowToast.showedToast("${if (kind.isOrder) kind.title.replace("Order", "order") else "Temporary receipt"} $number updated"))
    }

    // Job 18: with no printer chosen the settings dialog opens; once chosen, the document is printed there as ESC/POS text.
    private fun printJob(kind: Kind, paper: String) {
        val main = AppDriver.startMain()
        // Registers a paired Bluetooth device under the name that is later picked in the printer
        // dialog.
        AppDriver.pairPrinter("PT-210")
        val doc = newDocument(main, kind)
        if (kind.isOrder) fillOrder(doc) else fillReceipt(doc)
        save(doc)
        // Orders open the printer dialog by themselves after the save, and the test waits up to
        // 3000 ms for it. Receipts need the print button tapped.
        if (kind.isOrder) assertTrue(AppDriver.idleUntil(3000) { doc.fm.findFragmentByTag("Dialog Printer") != null }) // auto print after save
        else shadowOf(doc).clickMenuItem(R.id.print_button)
        val settings = dialog(doc, "Dialog Printer")
        AppDriver.pick(settings.dialog!!.findViewById(R.id.printer_selection), "PT-210")
        AppDriver.pick(settings.dialog!!.findViewById(R.id.printer_paper_size), paper)
        // The choices made in the dialog must still hold after it is dismissed, so that the next
        // print reaches the chosen device.
        settings.dismiss()
        shadowOf(doc).clickMenuItem(R.id.print_button)
        // Each printed line has two kinds of sequence dropped. The first is an ESC character, any
        // character, and a third character no higher than 0x30. The second is everything from a GS
        // character to the end of the line. Trailing spaces are trimmed after that.
        val lines = readPrinter(doc).split("\n").map { it.replace(Regex("\u001B.[\u0000-\u0030]|\u001D.*"), "").trimEnd() }
        // On 58MM, Document No: (12 characters) is padded to 32 / 2 = 16, adding 4 spaces before
        // the number. On 80MM it is padded to 24, adding 12 spaces.
        val width = if (paper == "58MM") 32 else 48
        val number = doc.findViewById<MaterialEditText>(R.id.document_number).text
        assertTrue(lines.first().startsWith("Demo Field Sales"))
        // The title may print on one line, or with each word on a line of its own.
        assertTrue(lines.toString(), kind.title in lines || kind.title.split(" ").all { it in lines })
        assertTrue("Document No:".padEnd(width / 2) + number in lines)
        // The divider must fill the whole width: 32 dashes on 58MM and 48 on 80MM.
        assertTrue("-".repeat(width) in lines)
        assertTrue(lines.any { it.startsWith("Total Amount") && it.endsWith(if (kind.isOrder) "RM 1.80" else "RM 150.00") })
    }

    // ---- the user's steps ----

    private fun seed(kind: Kind, user: String, date: String, customer: String): String {
        // Builds the body the app's add call would send. Orders get a header, a site and one P001
        // line of quantity 1 totalling 1.00; receipts get payer, receiver, Cash and 10.00. The new
        // document number is read from response.document_no in the reply body.
        val req: JsonObject = if (kind.isOrder) obj("document_date" to date, "billing_mode" to "GOODS", "customer_code" to customer,
            "customer_name" to if (customer == "C001") "Sunrise Mini Market" else "Harbour Cafe", "remark" to "", "site_code" to "S002",
            "site_name" to "Sunrise Annex", "site_address" to "3 Market Street",
            "total_quantity" to "1.0", "total_amount" to "1.00",
            "stock_item" to listOf(obj("stock_code" to "P001", "stock_name" to "Mineral Water 500ml", "uom" to "PC", "quantity" to "1", "total_amount" to "1.00")))
        else obj("document_date" to date, "received_from" to customer, "received_by" to "Bob", "pay_by" to "Cash", "cheque_no" to "-", "total_amount" to "10.00", "remark" to "")
        return AppDriver.backend.documents.handle(kind.api, "add", req, user).body.getAsJsonObject("response").get("document_no").asString
    }

    /**
     * Fires the drawer item as a tap would and waits for the list to load. It then asserts that
     * the fragment's tag equals the Kind's title, so landing on the wrong screen fails right here.
     */
    private fun open(main: ActivityMain, kind: Kind): Fragment {
        main.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(kind.item, 0)
        AppDriver.idleFor(400)
        AppDriver.idleUntil { main.progressHidden() }
        return main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.also { assertEquals(kind.title, it.tag) }
    }

    /**
     * A screen with no progress_frame counts as hidden.
     */
    private fun BaseActivity.progressHidden() = findViewById<View>(R.id.progress_frame)?.visibility != View.VISIBLE

    /**
     * The list fragment's fab starts the document screen. The test follows to that screen and
     * waits until its spinner is hidden.
     */
    private fun newDocument(main: ActivityMain, kind: Kind): BaseActivity {
        open(main, kind).requireView().findViewById<View>(R.id.fab).performClick()
        val doc = AppDriver.follow(main, kind.screen)
        AppDriver.idleUntil { doc.progressHidden() }
        return doc
    }

    /** The row of the list under [list] showing [text], scrolled into view as the user would. */
    private fun row(list: View, text: String): View {
        // Inside idleUntil, the RecyclerView is looked up again on each pass, since it may not
        // exist until the list loads. Each adapter position is scrolled to so its holder gets
        // bound, because only bound rows can be read. The scan stops at the first row whose texts
        // contain the wanted text.
        var found: View? = null
        AppDriver.idleUntil {
            val rv = if (list is RecyclerView) list else AppDriver.descendants(list).filterIsInstance<RecyclerView>().firstOrNull { it.id == R.id.recycler_view && it.isShown }
            for (i in 0 until (rv?.adapter?.itemCount ?: 0)) {
                rv!!.scrollToPosition(i)
                AppDriver.idleFor(50)
                found = rv.findViewHolderForAdapterPosition(i)?.itemView?.takeIf { text in AppDriver.texts(it) } ?: continue
                break
            }
            found != null
        }
        // Looked up again only to put the list's counts and size into the error raised when no row
        // matched.
        val rv = if (list is RecyclerView) list else AppDriver.descendants(list).filterIsInstance<RecyclerView>().firstOrNull { it.id == R.id.recycler_view && it.isShown }
        val row = found ?: error("no row $text in ${AppDriver.texts(list)} ${rv?.adapter?.itemCount} ${rv?.childCount} ${rv?.height} ${rv?.javaClass}")
        // Returns the row's card_view when it has one, otherwise the row itself.
        return row.findViewById(R.id.card_view) ?: row
    }

    /**
     * Taps a row of the picker shown in fragment_container over the document, then runs 400 ms of
     * looper time so the pick is applied.
     */
    private fun tapOverlayRow(doc: Activity, text: String) {
        row(doc.findViewById(R.id.fragment_container), text).performClick()
        AppDriver.idleFor(400)
    }

    /**
     * Focusing the customer field and then the delivery field opens their pickers, where C001 and
     * S002 are chosen. It then sets billing mode GOODS and adds one P001 line with quantity 2.
     */
    private fun fillOrder(doc: Activity) {
        doc.findViewById<MaterialEditText>(R.id.customer_code).focus()
        AppDriver.idleFor(400)
        tapOverlayRow(doc, "C001")
        doc.findViewById<MaterialEditText>(R.id.delivery_code).focus()
        AppDriver.idleFor(400)
        tapOverlayRow(doc, "S002")
        AppDriver.pick(doc.findViewById(R.id.billing_mode), "GOODS")
        addLine(doc, "P001", "2")
    }

    /**
     * Fills every field that newReceiptJob shows refused when missing. Payment is Cheque with a
     * cheque number, and the total is 150.00.
     */
    private fun fillReceipt(doc: Activity) {
        doc.findViewById<MaterialEditText>(R.id.received_from).text = "Sunrise Mini Market"
        doc.findViewById<MaterialEditText>(R.id.received_by).text = "Alice"
        AppDriver.pick(doc.findViewById(R.id.pay_by), "Cheque")
        doc.findViewById<MaterialEditText>(R.id.cheque_number).text = "000123"
        doc.findViewById<MaterialEditText>(R.id.total_amount).text = "150.00"
    }

    /**
     * Success is taken to be the save button hiding. If it never hides, check fails with the
     * latest toast as its message.
     */
    private fun save(doc: BaseActivity) {
        doc.findViewById<View>(R.id.action_button).performClick()
        check(AppDriver.idleUntil { doc.findViewById<View>(R.id.action_button).visibility == View.GONE }) { ShadowToast.getTextOfLatestToast() }
    }

    /**
     * Moves to page 1 and taps the fab that is shown there. The descendants may hold other fab
     * views that are not shown, and isShown skips them.
     */
    private fun tapTabFab(doc: Activity) {
        val pages = doc.findViewById<ViewPager2>(R.id.viewpager)
        pages.currentItem = 1
        AppDriver.idleFor(100)
        AppDriver.descendants(pages).first { it.id == R.id.fab && it.isShown }.performClick()
        AppDriver.idleFor(400)
    }

    /** Through the Stock Item(s) tab: the product picker, then the line editor. */
    private fun addLine(doc: Activity, code: String, quantity: String) {
        tapTabFab(doc)
        tapOverlayRow(doc, code)
        AppDriver.editLine(doc, quantity)
    }

    private fun dialog(doc: BaseActivity, tag: String): DialogFragment = dialog(doc.fm, tag)

    /**
     * The DialogFragment may sit under any child fragment manager, so find searches them all. The
     * wait ends only once its dialog is showing; found is set inside the lambda on the pass that
     * finds it.
     */
    private fun dialog(fm: FragmentManager, tag: String): DialogFragment {
        lateinit var found: DialogFragment
        check(AppDriver.idleUntil { (find(fm, tag) as? DialogFragment)?.also { found = it }?.dialog?.isShowing == true }) { "no $tag" }
        return found
    }

    /**
     * Depth first: this manager's own tag is checked first, then each fragment's child manager in
     * order.
     */
    private fun find(fm: FragmentManager, tag: String): Fragment? =
        fm.findFragmentByTag(tag) ?: fm.fragments.firstNotNullOfOrNull { find(it.childFragmentManager, tag) }

    /** What reached the printer's socket, up to the paper cut. */
    private fun readPrinter(doc: BaseActivity): String {
        // The socket is a private field of the print handler and is read by reflection. It can be
        // null until a connection is made, so each pass reads the field again.
        val socket = doc.handlerPrint.javaClass.getDeclaredField("bluetoothSocket").apply { isAccessible = true }
        val out = java.io.ByteArrayOutputStream()
        // The output must end with these four bytes and be longer than them.
        val cut = byteArrayOf(0x1D, 0x56, 0x01, 0x00)
        check(AppDriver.idleUntil {
            val sink = (socket.get(doc.handlerPrint) as BluetoothSocket?)?.let { shadowOf(it).outputStreamSink }
            // On each pass, moves whatever the socket's output sink has buffered into out.
            while (sink != null && sink.available() > 0) out.write(sink.read())
            out.size() > 4 && out.toByteArray().takeLast(4) == cut.toList()
        }) { "printed: $out" }
        // The collected bytes are decoded with the GB18030 charset.
        return String(out.toByteArray(), charset("GB18030"))
    }
}
