/*
 * Runs the invoice and cash bill flows under Robolectric from the app's start: list filtering and
 * grouping, building and saving a new document, opening, printing and editing a stored one, and
 * the locks on documents that cannot be edited. Each public test calls a shared private flow with
 * a Kind, which carries the drawer item, the backend document type and the document screen, so
 * both kinds go through the same steps. Documents are put into the backend with inject before the
 * app starts; openSection, overlay and rowWith then find screens and rows, and save waits until
 * the document leaves edit mode. Rows are read from a RecyclerView laid out on a tall canvas, so
 * the rows that fit are attached children.
 */
package com.rentanor

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.rentanor.main.activities.ActivityMain
import com.rentanor.views.MaterialDropdown
import com.rentanor.views.MaterialEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.util.UUID
import com.rentanor.modules.cash_bill.activities.ActivityDocument as CashBillDocument
import com.rentanor.modules.invoice.activities.ActivityDocument as InvoiceDocument

/** Invoice and cash bill: list, new document, save, open, edit and print, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class InvoiceCashBillTest {
    /**
     * A getter, so each read goes to whatever backend AppDriver holds at that moment.
     */
    private val backend get() = AppDriver.backend

    /**
     * item is the drawer menu id, type is the backend's document type key, and doc is the screen
     * that shows one document.
     */
    private class Kind(val item: Int, val type: String, val doc: Class<out AppCompatActivity>)
    private val invoice = Kind(R.id.invoice, "invoice", InvoiceDocument::class.java)
    private val cashBill = Kind(R.id.cash_bill, "cash_sales", CashBillDocument::class.java)

    @Test fun invoiceListIsGroupedFilteredAndRanged() = list(invoice, "INV-71")
    @Test fun cashBillListIsGroupedFilteredAndRanged() = list(cashBill, "CS-71")

    /** Job 14: a past range from the filter dialog (refused while out of order), grouped by customer, searched. */
    private fun list(kind: Kind, prefix: String) {
        /**
         * Three documents numbered 000, 001 and 002 on consecutive days, the first and third for
         * the same customer so grouping can be seen.
         */
        listOf("C001" to "Sunrise Mini Market", "C002" to "Harbour Cafe", "C001" to "Sunrise Mini Market")
            .forEachIndexed { i, (code, name) -> inject(kind, "${prefix}00$i", "2025-03-0${i + 1}", code, name) }
        val main = AppDriver.startMain()
        val fragment = openSection(main, kind.item)
        val view = fragment.requireView()
        view.findViewById<View>(R.id.calendar_button).performClick()
        AppDriver.idleFor(100)
        val filter = ShadowDialog.getLatestDialog() as AlertDialog
        /**
         * A start after the end must be refused: the error shows and the dialog stays open.
         */
        filter.findViewById<MaterialEditText>(R.id.start_date)!!.text = "31/03/2025"
        filter.findViewById<MaterialEditText>(R.id.end_date)!!.text = "01/03/2025"
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(View.VISIBLE, filter.findViewById<View>(R.id.error_message)!!.visibility)
        assertTrue(filter.isShowing)
        /**
         * An empty start is refused as well, and the dialog stays open.
         */
        filter.findViewById<MaterialEditText>(R.id.start_date)!!.text = ""
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(filter.isShowing)
        filter.findViewById<MaterialEditText>(R.id.start_date)!!.text = "01/03/2025"
        filter.findViewById<MaterialEditText>(R.id.end_date)!!.text = "31/03/2025"
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val rv = view.findViewById<RecyclerView>(R.id.recycler_view)
        assertTrue(AppDriver.idleUntil { shown(rv).contains("${prefix}002") })
        /**
         * Grouped by customer: both C001 documents under that customer's name in date order, then
         * the other customer's one.
         */
        assertEquals(listOf("Sunrise Mini Market", "${prefix}000", "2025-03-01", "${prefix}002", "2025-03-03",
            "Harbour Cafe", "${prefix}001", "2025-03-02"), shown(rv))
        view.findViewById<MaterialEditText>(R.id.search).text = "${prefix}001"
        assertTrue(AppDriver.idleUntil { shown(rv) == listOf("Harbour Cafe", "${prefix}001", "2025-03-02") })
        // A search that a customer name and the numbers both match lists each document once.
        view.findViewById<MaterialEditText>(R.id.search).text = prefix.take(1)
        assertTrue(AppDriver.idleUntil { shown(rv).containsAll(listOf("${prefix}000", "${prefix}001", "${prefix}002")) })
        /**
         * Compares the matching numbers with their de-duplicated list, so any repeated number
         * fails.
         */
        shown(rv).filter { it.startsWith(prefix) }.let { assertEquals(it.distinct(), it) }
        // Rebuilt by the host (rotation, process restore), the list still starts a new document of its type.
        val again = AppDriver.recreate(main)
        /**
         * The fab is found through the rebuilt activity's fragment container, not the old view.
         */
        again.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView().findViewById<View>(R.id.fab).performClick()
        AppDriver.follow(again, kind.doc)
    }

    @Test fun newInvoiceIsBuiltAndSaved() {
        val doc = newDocument(invoice)
        val info = page(doc, 0)
        // Saving an empty document is refused with a toast and per-field errors.
        doc.findViewById<View>(R.id.action_button).performClick()
        assertEquals("Please enter all required fields", ShadowToast.getTextOfLatestToast())
        assertEquals("Please select customer code", info.findViewById<MaterialEditText>(R.id.customer_code).error)
        assertEquals("Please select a price group", info.findViewById<MaterialDropdown>(R.id.price_group).error)
        // Focusing the code field opens the customer search over the document, and a row is tapped
        // in it; delivery works the same way.
        focus(info.findViewById(R.id.customer_code))
        tapRow(overlay(doc), "C001")
        focus(info.findViewById(R.id.delivery_code))
        tapRow(overlay(doc), "S002")
        assertEquals("Sunrise Mini Market", info.findViewById<MaterialEditText>(R.id.customer_name).text)
        assertEquals("Sunrise Annex", info.findViewById<MaterialEditText>(R.id.delivery_name).text)
        val contact = info.findViewById<MaterialEditText>(R.id.customer_contact)
        // The contact is filled only when the chosen customer left it empty.
        if (contact.text.isEmpty()) contact.text = "03-1111 0001"
        // Picking the price group by name sets the activity's priceGroup; the backend stores its
        // code.
        AppDriver.pick(info.findViewById(R.id.price_group), "Wholesale")
        assertEquals("Wholesale", (doc as InvoiceDocument).priceGroup!!.name)
        buildLines(doc)
        save(doc)
        val saved = backend.documents.all("invoice").last()
        // The number shown after saving is the one the backend stored.
        assertEquals(saved.get("document_no").asString, info.findViewById<MaterialEditText>(R.id.document_number).text)
        assertEquals("WHS", saved.get("price_group_code").asString)
        assertEquals("C001", saved.get("customer_code").asString)
        // After a save the customer name can no longer be edited.
        assertFalse(info.findViewById<MaterialEditText>(R.id.customer_name).enable)
    }

    @Test fun newCashBillIsBuiltAndSaved() {
        val doc = newDocument(cashBill)
        val info = page(doc, 0)
        doc.findViewById<View>(R.id.action_button).performClick()
        assertEquals("Please enter all required fields", ShadowToast.getTextOfLatestToast())
        // A cash bill needs a payment mode; the Cash picked below is stored as CASH.
        assertEquals("Please enter payment mode", info.findViewById<MaterialDropdown>(R.id.payment_mode).error)
        // The cash bill opens its customer search from a button rather than by focusing the field.
        info.findViewById<View>(R.id.customer_search_button).performClick()
        tapRow(overlay(doc), "CC002")
        assertEquals("Roadside Stall", info.findViewById<MaterialEditText>(R.id.customer_name).text)
        AppDriver.pick(info.findViewById(R.id.payment_mode), "Cash")
        buildLines(doc)
        // No line carries a discount, so the total discount stays zero.
        assertEquals("0.00", doc.findViewById<TextView>(R.id.total_discount).text.toString())
        save(doc)
        val saved = backend.documents.all("cash_sales").last()
        assertEquals(saved.get("document_no").asString, info.findViewById<MaterialEditText>(R.id.document_number).text)
        assertEquals("CASH", saved.get("payment_mode").asString)
        assertEquals("CC002", saved.get("customer_code").asString)
        // The search button is hidden once the document is saved.
        assertEquals(View.GONE, info.findViewById<View>(R.id.customer_search_button).visibility)
    }

    /** Job 15: two lines through the picker and the line editor, the first edited, the second deleted. */
    private fun buildLines(doc: Activity) {
        val lines = page(doc, 1)
        // The fab opens the stock picker over the document.
        lines.findViewById<View>(R.id.fab).performClick()
        val picker = overlay(doc)
        // Sync in the picker's toolbar reloads the products; the wait needs both the spinner gone
        // and the Synced toast.
        shadowOf(doc).clickMenuItem(R.id.action_button)
        val spinner = (doc as AppCompatActivity).supportFragmentManager.findFragmentById(R.id.fragment_container)!!
            .requireView().findViewById<View>(R.id.progress_frame)
        assertTrue("picker Sync ends", AppDriver.idleUntil { spinner.visibility == View.GONE && ShadowToast.getTextOfLatestToast() == "Synced" })
        tapRow(picker, "P001")
        // Each tap opens the line editor; editLine enters the quantity, 3 for P001 and then 2 for
        // P002, so the item total is 5.0.
        AppDriver.editLine(doc, "3")
        lines.findViewById<View>(R.id.fab).performClick()
        tapRow(overlay(doc), "P002")
        AppDriver.editLine(doc, "2")
        val rv = lines.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals("5.0", doc.findViewById<TextView>(R.id.total_item).text.toString())
        // A tap on an existing line reopens it, and quantity 4 replaces 3.
        rowWith(rv, "P001").performClick()
        AppDriver.editLine(doc, "4")
        // A long click asks to delete; the positive button confirms.
        rowWith(rv, "P002").performLongClick()
        AppDriver.idleFor(100)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.idleFor(100)
        assertFalse(shown(rv).contains("P002"))
        // Only P001 with quantity 4 is left, so the item total is 4.0.
        assertEquals("4.0", doc.findViewById<TextView>(R.id.total_item).text.toString())
        val lineTotal = rowWith(rv, "P001").findViewById<TextView>(R.id.total_amount).text.toString()
        // With one line left the document total equals that line's total; endsWith allows for text
        // before the amount in the row.
        assertTrue(lineTotal.endsWith(doc.findViewById<TextView>(R.id.total_amount).text.toString()))
    }

    @Test fun invoiceOpensPrintsAndSavesAnEdit() = openPrintEdit(invoice, "INV-72001")
    @Test fun cashBillOpensPrintsAndSavesAnEdit() = openPrintEdit(cashBill, "CS-72001")

    /** Jobs 17 and 18: view.php fills the pages; Print asks for a printer, then prints; Edit, Save goes to edit.php. */
    private fun openPrintEdit(kind: Kind, number: String) {
        // Cash bills use a cash customer code; inject returns the backend id, the digits of the
        // number.
        val id = inject(kind, number, LocalDate.now().toString(), if (kind == invoice) "C002" else "CC002", "Harbour Cafe")
        val doc = openFromList(kind, number)
        val info = page(doc, 0)
        assertEquals(number, info.findViewById<MaterialEditText>(R.id.document_number).text)
        assertEquals("Harbour Cafe", info.findViewById<MaterialEditText>(R.id.customer_name).text)
        // 2.0 is the injected document's total quantity.
        assertEquals("2.0", doc.findViewById<TextView>(R.id.total_item).text.toString())
        assertTrue(shown(page(doc, 1).findViewById(R.id.recycler_view)).contains("P003"))
        // An opened document starts in view mode, with the save button hidden.
        assertEquals(View.GONE, doc.findViewById<View>(R.id.action_button).visibility)

        val printer = pairPrinter()
        val contact = info.findViewById<MaterialEditText>(R.id.customer_contact)
        if (contact != null && contact.text.isEmpty()) contact.text = "03-1111 0002"
        // The first Print finds no printer chosen and shows the printer settings dialog instead of
        // printing.
        shadowOf(doc).clickMenuItem(R.id.print_button)
        assertTrue(AppDriver.idleUntil { doc.supportFragmentManager.findFragmentByTag("Dialog Printer") != null })
        val settings = ShadowDialog.getLatestDialog() as AlertDialog
        AppDriver.pick(settings.findViewById(R.id.printer_selection)!!, "Counter Printer")
        AppDriver.pick(settings.findViewById(R.id.printer_paper_size)!!, "58MM")
        AppDriver.pick(settings.findViewById(R.id.sales_document_printing)!!, "YES")
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // With the settings saved, the second Print sends the document to the paired printer.
        shadowOf(doc).clickMenuItem(R.id.print_button)
        val printed = StringBuilder()
        // Drains the printer's pipe on every poll until the document number has arrived.
        assertTrue(AppDriver.idleUntil {
            while (printer.available() > 0) printed.append(printer.read().toChar())
            printed.contains(number)
        })
        // The separator must be exactly 32 dashes on 58MM paper; a longer run of dashes would mean
        // a wider layout.
        assertTrue(printed.contains("-".repeat(32)) && !printed.contains("-".repeat(33)))

        // Edit turns on edit mode, which shows the save button again.
        shadowOf(doc).clickMenuItem(R.id.edit_button)
        assertEquals(View.VISIBLE, doc.findViewById<View>(R.id.action_button).visibility)
        info.findViewById<MaterialEditText>(R.id.remark).text = "Leave at the back door"
        save(doc)
        // Found by id, so it is the same backend record, now updated.
        val stored = backend.documents.all(kind.type).first { it.get("id").asString == id }
        assertEquals("Leave at the back door", stored.get("remark").asString)
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("$number updated"))
        // Cleared so the check below sees only what the save printed.
        printed.clear()
        assertTrue("saved with printing on prints again", AppDriver.idleUntil {
            while (printer.available() > 0) printed.append(printer.read().toChar())
            printed.contains(number)
        })
    }

    @Test fun invoiceOpensWhatLoads() = opensWhatLoads(invoice, "INV-74")
    @Test fun cashBillOpensWhatLoads() = opensWhatLoads(cashBill, "CS-74")

    /** From the list: a document view.php no longer gives offers no Edit or Print; one with a line missing locally opens. */
    private fun opensWhatLoads(kind: Kind, prefix: String) {
        // Both go in for the same customer; only the second, added last, gets changed lines below.
        listOf("${prefix}001", "${prefix}002").forEach { inject(kind, it, LocalDate.now().toString(), if (kind == invoice) "C002" else "CC002", "Harbour Cafe") }
        val lines = backend.documents.all(kind.type).last().getAsJsonArray("stock_item")
        // Its first line is renamed, and a copy with a product code the local store lacks is
        // appended, so the second document has two lines.
        lines[0].asJsonObject.addProperty("stock_name", "Red Filled Cylinder")
        lines.add(lines[0].asJsonObject.deepCopy().apply { addProperty("stock_code", "P999"); addProperty("stock_name", "Retired Soda") })
        val main = AppDriver.startMain()
        val list = openSection(main, kind.item).requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Taps the row, follows to the document screen, waits for loading to end, then idles
        // longer so late results are applied.
        fun open(number: String): AppCompatActivity {
            rowWith(list, number).findViewById<View>(R.id.card_view).performClick()
            val doc = AppDriver.follow(main, kind.doc)
            assertTrue(AppDriver.idleUntil { doc.findViewById<View>(R.id.progress_frame).visibility == View.GONE })
            AppDriver.idleFor(500)
            return doc
        }
        // Waits until the first document is listed before it is removed from the backend.
        rowWith(list, "${prefix}001")
        // Removed after the list shows it, so the row stays while opening it finds nothing.
        backend.documents.all(kind.type).removeIf { it.get("document_no").asString == "${prefix}001" }
        val menu = open("${prefix}001").findViewById<MaterialToolbar>(R.id.toolbar).menu
        // With nothing loaded, neither Edit nor Print is offered.
        assertFalse(menu.findItem(R.id.edit_button).isVisible || menu.findItem(R.id.print_button).isVisible)
        val doc = open("${prefix}002")
        assertTrue(doc.findViewById<MaterialToolbar>(R.id.toolbar).menu.findItem(R.id.edit_button).isVisible)
        val rv = page(doc, 1).findViewById<RecyclerView>(R.id.recycler_view)
        // The line whose product is missing locally still shows with its code and name.
        assertTrue(shown(rv).containsAll(listOf("P999", "Retired Soda")))
        // The colour check below runs for invoices only.
        if (kind != invoice) return
        // The cylinder's row, bound again to another line, takes the plain colour back.
        val row = rv.findViewHolderForAdapterPosition(0)!!
        val (code, name) = listOf(R.id.code, R.id.name).map { row.itemView.findViewById<TextView>(it) }
        // In the first line's row, code and name are drawn in different colours.
        assertNotEquals(code.currentTextColor, name.currentTextColor)
        @Suppress("UNCHECKED_CAST")
        (rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(row, 1)
        assertEquals(code.currentTextColor, name.currentTextColor)
    }

    /** The posted lock: an invoice whose AR posting is DONE opens with Edit disabled and the button showing it. */
    @Test fun postedInvoiceCannotBeEdited() {
        // posted sets ar_posting to DONE.
        inject(invoice, "INV-73001", LocalDate.now().toString(), "C001", "Sunrise Mini Market", posted = true)
        val doc = openFromList(invoice, "INV-73001")
        // Edit is in the menu but disabled, while the save button stays visible as a disabled
        // label.
        assertFalse(doc.findViewById<MaterialToolbar>(R.id.toolbar).menu.findItem(R.id.edit_button).isEnabled)
        val button = doc.findViewById<MaterialButton>(R.id.action_button)
        assertEquals("AR Posted", button.text.toString())
        assertEquals(View.VISIBLE, button.visibility)
        assertFalse(button.isEnabled)
    }

    // ------------------------------------------------------------------ helpers

    /** From the app's start: customers and products brought in from their sections, then the document opened from its list. */
    private fun openFromList(kind: Kind, number: String): AppCompatActivity {
        val main = AppDriver.startMain()
        // Opening both sections loads customers and products into the local store before the
        // document opens.
        syncSection(main, R.id.customer_list)
        syncSection(main, R.id.stock_item_list)
        val list = openSection(main, kind.item).requireView().findViewById<RecyclerView>(R.id.recycler_view)
        rowWith(list, number).findViewById<View>(R.id.card_view).performClick()
        val doc = AppDriver.follow(main, kind.doc)
        // Waits until the number appears anywhere on the screen and loading has ended.
        assertTrue(AppDriver.idleUntil { AppDriver.texts(doc.window.decorView).contains(number) &&
            doc.findViewById<View>(R.id.progress_frame).visibility == View.GONE })
        AppDriver.idleFor(500)
        return doc
    }

    /** A document of [kind] kept by the stand-in for alice, one line of 2 x P003. */
    private fun inject(kind: Kind, number: String, date: String, code: String, name: String, posted: Boolean = false): String {
        // The id is the number's digits, so INV-72001 gets 72001, and the returned id lets the
        // caller find the record later.
        val id = number.filter { it.isDigit() }
        val line = JsonObject().apply {
            // The line total 9.00 is 4.50 times 2; the document totals below match this single
            // line.
            mapOf("stock_code" to "P003", "stock_name" to "Orange Juice 1L", "unit_price" to "4.50", "quantity" to "2",
                "empty_stock_code" to "", "exchange_for_empty" to "", "discount_percentage" to "0.00",
                "discount_amount" to "0.00", "total_discount" to "0.00", "total_amount" to "9.00", "uom" to "PC")
                .forEach { (k, v) -> addProperty(k, v) }
        }
        backend.documents.all(kind.type).add(JsonObject().apply {
            mapOf("id" to id, "document_no" to number, "owner" to "alice", "document_date" to date,
                "reference_no" to "", "remark" to "", "total_quantity" to "2.0", "total_amount" to "9.00",
                "total_discount" to "0.00", "ar_posting" to if (posted) "DONE" else "PENDING", "customer_code" to code, "customer_name" to name,
                "customer_address" to "22 Pier Road", "price_group_code" to "STD", "price_group_name" to "Standard",
                "payment_mode" to "CASH").forEach { (k, v) -> addProperty(k, v) }
            // The lines go under stock_item as a JSON array.
            add("stock_item", JsonArray().apply { add(line) })
        })
        return id
    }

    private fun openSection(main: ActivityMain, item: Int): Fragment {
        main.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(item, 0)
        AppDriver.idleFor(400)
        // Waits until the progress frame is GONE and fails the test if it never is.
        assertTrue(AppDriver.idleUntil { main.findViewById<View>(R.id.progress_frame).visibility == View.GONE })
        return main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
    }

    /** Opens a list section as the user does to bring its data into the local store. */
    private fun syncSection(main: ActivityMain, item: Int) {
        val rv = openSection(main, item).requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Waits for at least one row, so the section's data is in the local store.
        assertTrue(AppDriver.idleUntil { rv.adapter!!.itemCount > 0 })
    }

    private fun newDocument(kind: Kind): Activity {
        val main = AppDriver.startMain()
        openSection(main, kind.item).requireView().findViewById<View>(R.id.fab).performClick()
        val doc = AppDriver.follow(main, kind.doc)
        // A fixed idle lets the new document screen finish its setup.
        AppDriver.idleFor(500)
        return doc
    }

    private fun page(doc: Activity, index: Int): View =
        (doc as AppCompatActivity).supportFragmentManager.fragments
            .first { it.javaClass.simpleName == if (index == 0) "FragmentInfo" else "FragmentStockItems" }.requireView()

    /** The search or stock list shown over the document, once its rows are in. */
    private fun overlay(doc: Activity): RecyclerView {
        AppDriver.idleFor(400)
        // Search lists and the stock picker open in fragment_container over the document.
        val fragment = (doc as AppCompatActivity).supportFragmentManager.findFragmentById(R.id.fragment_container)!!
        val rv = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Waits for at least one row so taps on it find something.
        assertTrue(AppDriver.idleUntil { rv.adapter!!.itemCount > 0 })
        return rv
    }

    private fun tapRow(rv: RecyclerView, text: String) {
        rowWith(rv, text).findViewById<View>(R.id.card_view).performClick()
        // The idle lets the tap's result reach the document before the next step.
        AppDriver.idleFor(400)
    }

    private fun save(doc: Activity) {
        doc.findViewById<View>(R.id.action_button).performClick()
        // A save ends when the save button is hidden again and the progress frame is gone, which
        // is view mode.
        assertTrue(AppDriver.idleUntil { doc.findViewById<View>(R.id.action_button).visibility == View.GONE &&
            doc.findViewById<View>(R.id.progress_frame).visibility == View.GONE })
    }

    /** A paired Bluetooth printer on the host; returns what its socket is sent. */
    private fun pairPrinter(): java.io.PipedInputStream {
        // Pairs a printer under the name the settings dialog then lists.
        val device = AppDriver.pairPrinter("Counter Printer")
        // The socket's output is piped back, so the test can read what the app sends.
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))
        return shadowOf(socket).outputStreamSink
    }

    private fun focus(field: MaterialEditText) {
        // Focus goes to the inner text input, since that input is what takes focus.
        AppDriver.descendants(field).filterIsInstance<TextInputEditText>().first().requestFocus()
        AppDriver.idleFor(100)
    }

    /** Picks [item] from a dropdown's list as a tap on it does. */
    private fun rows(rv: RecyclerView): List<View> {
        // Measures at 1080 wide and 20000 tall, exactly, then lays out, so every row that fits
        // that height is attached as a child and can be read without scrolling.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun shown(rv: RecyclerView): List<String> = rows(rv).flatMap { AppDriver.texts(it) }

    private fun rowWith(rv: RecyclerView, text: String): View {
        var row: View? = null
        // Polls until a row holds an exact text; texts returns separate strings, so contains
        // matches whole texts, not substrings.
        assertTrue("no row $text", AppDriver.idleUntil { row = rows(rv).firstOrNull { AppDriver.texts(it).contains(text) }; row != null })
        return row!!
    }
}
