/*
 * Drives the stock in, stock out, stock adjustment and stock transfer screens under Robolectric as
 * a user would: listing, creating, saving, opening and editing, and printing. Each job helper
 * takes a Kind holding the drawer item, the screen class, the backend module and the number
 * prefix, and the @Test methods pick one Kind per job. Documents are seeded straight into
 * AppDriver.backend. They are found on screen through rows() and card(), which lay the
 * RecyclerView out by hand and read only its laid-out children. Transfers need two warehouses, and
 * fillInfo, seed and the checks branch on that.
 */
package com.rentanor

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import backend.obj
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.rentanor.main.dialogs.DialogPrinter
import org.junit.Assert.assertFalse
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.time.format.DateTimeFormatter
import java.util.UUID
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.rentanor.main.activities.ActivityMain
import com.rentanor.main.activities.BaseActivity
import com.rentanor.modules.stock_adj.activities.ActivityDocumentAdj
import com.rentanor.modules.stock_in.activities.ActivityDocument
import com.rentanor.modules.stock_out.activities.ActivityDocumentOut
import com.rentanor.modules.stock_trf.activities.ActivityDocumentTrf
import com.rentanor.views.MaterialDropdown
import com.rentanor.views.MaterialEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import org.robolectric.Robolectric

@RunWith(RobolectricTestRunner::class)
class StockDocumentTest {
    /**
     * prefix is what every saved number of the type must start with, e.g. STI for stock in. module
     * names the backend store used by seed and by the checks.
     */
    private class Kind(val item: Int, val screen: Class<out BaseActivity>, val module: String, val prefix: String)

    private val stockIn = Kind(R.id.stock_in, ActivityDocument::class.java, "stock_in", "STI")
    private val stockOut = Kind(R.id.stock_out, ActivityDocumentOut::class.java, "stock_out", "STO")
    private val stockAdj = Kind(R.id.stock_adj, ActivityDocumentAdj::class.java, "stock_adj", "ADJ")
    private val stockTrf = Kind(R.id.stock_trf, ActivityDocumentTrf::class.java, "stock_trf", "TRF")

    // ---------------------------------------------------------------- driving helpers

    private fun openSection(kind: Kind): ActivityMain {
        val main = AppDriver.startMain()
        main.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(kind.item, 0)
        AppDriver.idleFor(400)
        AppDriver.idleUntil { !main.findViewById<View>(R.id.progress_frame).isShown }
        return main
    }

    /** The list in fragment_container: the section's list on the main screen, the vendor search or stock picker on a document. */
    private fun rows(root: Activity): RecyclerView {
        val list = root.findViewById<View>(R.id.fragment_container).findViewById<RecyclerView>(R.id.recycler_view)
        // Measured and laid out at 1080 by 4000 pixels so the RecyclerView creates its child rows.
        // cards() and card() see only these laid-out children, not every adapter item.
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        return list
    }

    /**
     * Every DialogFragment of this manager comes first, then those under each child manager,
     * searched depth first.
     */
    private fun dialogs(fm: FragmentManager): List<DialogFragment> =
        fm.fragments.filterIsInstance<DialogFragment>() + fm.fragments.flatMap { dialogs(it.childFragmentManager) }

    private fun cards(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }

    /**
     * first throws when no laid-out row contains the text.
     */
    private fun card(list: RecyclerView, text: String) = cards(list).first { AppDriver.texts(it).contains(text) }

    /** Tab 1's list of the document's lines. */
    private fun lines(doc: Activity): RecyclerView {
        // Switched without smooth scrolling so page 1 is current at once.
        doc.findViewById<ViewPager2>(R.id.viewpager).setCurrentItem(1, false)
        AppDriver.idleFor(100)
        val list = doc.findViewById<View>(R.id.viewpager).findViewById<RecyclerView>(R.id.recycler_view)
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        return list
    }

    private fun newDocument(main: ActivityMain, kind: Kind): BaseActivity {
        // The main screen's own extended fab starts a new document of the open section.
        main.findViewById<ExtendedFloatingActionButton>(R.id.fab).performClick()
        val doc = AppDriver.follow(main, kind.screen)
        // The document screen counts as ready once its vendor_code view exists.
        AppDriver.idleUntil { doc.findViewById<View>(R.id.vendor_code) != null }
        return doc
    }

    private fun field(doc: Activity, id: Int) = doc.findViewById<MaterialEditText>(id)

    /** Taps the vendor field, picks [code] from the vendor search, chooses the warehouse(s). */
    private fun fillInfo(doc: BaseActivity, kind: Kind, code: String = "V001") {
        // Focusing the inner edit text of the vendor field opens the vendor search in
        // fragment_container. The wait ends once its first row is laid out.
        field(doc, R.id.vendor_code).findViewById<View>(R.id.text_input_edit_text).requestFocus()
        AppDriver.idleUntil { rows(doc).childCount > 0 }
        card(rows(doc), code).performClick()
        AppDriver.idleFor(300)
        // Transfers set both warehouse dropdowns by their shown names; other types set only one.
        if (kind === stockTrf) {
            doc.findViewById<MaterialDropdown>(R.id.warehouse_from).text = "Main Warehouse"
            doc.findViewById<MaterialDropdown>(R.id.warehouse_to).text = "North Depot"
        } else doc.findViewById<MaterialDropdown>(R.id.warehouse).text = "Main Warehouse"
    }

    /** Opens tab 1's add button, picks [code] in the stock picker and enters [quantity] in the line editor. */
    private fun addLine(doc: BaseActivity, code: String, quantity: String) {
        lines(doc)
        // The add button is taken from whichever fragment view holds a shown fab, which here is
        // the lines page that lines() switched to.
        doc.supportFragmentManager.fragments.flatMap { listOfNotNull(it.view) }
            .map { it.findViewById<View>(R.id.fab) }.first { it != null && it.isShown }.performClick()
        // More than three laid-out rows marks the stock picker as filled.
        AppDriver.idleUntil { rows(doc).childCount > 3 }
        card(rows(doc), code).performClick()
        AppDriver.editLine(doc, quantity)
    }

    private fun save(doc: BaseActivity): String {
        doc.findViewById<Button>(R.id.action_button).performClick()
        // The document number filling in marks the save as done, and the number is returned as the
        // screen shows it.
        AppDriver.idleUntil { field(doc, R.id.document_number).text.isNotEmpty() }
        return field(doc, R.id.document_number).text
    }

    private fun text(doc: Activity, id: Int) = doc.findViewById<TextView>(id).text.toString()

    private fun today() = LocalDate.now().toString()

    /** A document kept by the stand-in for alice, as add.php keeps what the app sends. */
    private fun seed(kind: Kind, vendor: String, date: String = today(), lines: JsonArray = JsonArray()): String {
        val req = JsonObject().apply {
            addProperty("document_date", date); addProperty("vendor_code", vendor)
            addProperty("vendor_name", AppDriver.backend.seed.vendors.first { it.get("code").asString == vendor }.get("name").asString)
            if (kind === stockTrf) { addProperty("warehouse_code_from", "WH01"); addProperty("warehouse_code_to", "WH02") }
            else addProperty("warehouse_code", "WH01")
            add("stock_item", lines)
        }
        return AppDriver.backend.documents.handle(kind.module, "add", req, "alice").body.getAsJsonObject("response").get("document_no").asString
    }

    /** Job 14: the list of the chosen range, grouped by vendor, filtered by the search text; the range is checked. */
    private fun listJob(kind: Kind) {
        val vendors = AppDriver.backend.seed.vendors.map { it.get("code").asString }
        // vendors[0] and vendors[1] are seeded today and vendors[0] again three days back.
        // takeLast(3) yields the numbers in that order, so numbers[2] is the older document.
        seed(kind, vendors[0]); seed(kind, vendors[1]); seed(kind, vendors[0], LocalDate.now().minusDays(3).toString())
        val numbers = AppDriver.backend.documents.all(kind.module).takeLast(3).map { it.get("document_no").asString }
        val main = openSection(kind)
        AppDriver.idleUntil { AppDriver.texts(rows(main)).containsAll(numbers.take(2)) }
        val shown = AppDriver.texts(rows(main))
        // The default range lists today's two documents and leaves out the one from three days
        // ago.
        assertTrue(shown.containsAll(numbers.take(2)) && !shown.contains(numbers[2]))
        main.findViewById<MaterialEditText>(R.id.search).text = numbers[1]
        AppDriver.idleFor(200)
        // A full number narrows the list to its vendor header, the number and today's date.
        assertEquals(listOf(AppDriver.backend.seed.vendors[1].get("name").asString, numbers[1], today()), AppDriver.texts(rows(main)))
        main.findViewById<MaterialEditText>(R.id.search).text = ""
        AppDriver.idleFor(200)

        main.findViewById<View>(R.id.calendar_button).performClick()
        AppDriver.idleFor(200)
        val dialog = dialogs(main.supportFragmentManager).first { it.tag == "Dialog Filter" }.dialog as AlertDialog
        val fmt = DateTimeFormatter.ofPattern("dd/MM/yyyy")
        // A start date of tomorrow is refused: the dialog stays open with its error visible.
        dialog.findViewById<MaterialEditText>(R.id.start_date)!!.text = LocalDate.now().plusDays(1).format(fmt)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.error_message)!!.visibility)
        // Five days back covers the three-day-old document. All three numbers must then list, and
        // the range label must start with "[ " followed by that date.
        dialog.findViewById<MaterialEditText>(R.id.start_date)!!.text = LocalDate.now().minusDays(5).format(fmt)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.idleUntil { AppDriver.texts(rows(main)).contains(numbers[2]) }
        assertTrue(AppDriver.texts(rows(main)).containsAll(numbers))
        assertTrue(text(main, R.id.filter_range).startsWith("[ " + LocalDate.now().minusDays(5).format(fmt)))
    }

    /** Job 15: missing fields refused, party and places picked, lines added, edited, deleted, totals kept. */
    private fun newJob(kind: Kind) {
        val doc = newDocument(openSection(kind), kind)
        // Saving with nothing filled sets errors on the vendor code, the vendor name and the first
        // warehouse field, which for transfers is the source.
        doc.findViewById<Button>(R.id.action_button).performClick()
        val warehouseIds = if (kind === stockTrf) listOf(R.id.warehouse_from, R.id.warehouse_to) else listOf(R.id.warehouse)
        assertEquals("Please select vendor code", field(doc, R.id.vendor_code).error)
        assertEquals("Please enter vendor name", field(doc, R.id.vendor_name).error)
        assertTrue(doc.findViewById<MaterialDropdown>(warehouseIds[0]).error.startsWith("Please select a warehouse"))
        // Picking V001 fills in its name and address. A save is still refused with a toast while
        // there are no lines.
        fillInfo(doc, kind)
        assertEquals("Northern Beverages Supply", field(doc, R.id.vendor_name).text)
        assertEquals("10 Industrial Park", field(doc, R.id.vendor_address).text)
        doc.findViewById<Button>(R.id.action_button).performClick()
        assertEquals("No stock item", ShadowToast.getTextOfLatestToast())

        // 5 of P001 and 2 of P002 total 7.0. Editing P002 to 4 gives 5 + 4 = 9.0, and deleting
        // P001 after the confirm leaves 4.0 with only P002 listed.
        addLine(doc, "P001", "5")
        addLine(doc, "P002", "2")
        assertEquals("7.0", text(doc, R.id.total_item))
        card(lines(doc), "P002").performClick()
        AppDriver.editLine(doc, "4")
        assertEquals("9.0", text(doc, R.id.total_item))
        card(lines(doc), "P001").performLongClick()
        AppDriver.idleFor(200)
        // The confirm dialog is taken as the last DialogFragment found.
        val confirm = dialogs(doc.supportFragmentManager).last().dialog as AlertDialog
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.idleFor(200)
        assertEquals("4.0", text(doc, R.id.total_item))
        assertEquals(listOf("P002"), AppDriver.texts(lines(doc)).filter { it.startsWith("P0") })
    }

    /** Jobs 15-16 as the user does them; returns the saved screen and number. */
    private fun makeDocument(kind: Kind): Pair<BaseActivity, String> {
        // V001, its warehouse or warehouses, and 5 of P001, saved. Returns the screen together
        // with the number it shows.
        val doc = newDocument(openSection(kind), kind)
        fillInfo(doc, kind)
        addLine(doc, "P001", "5")
        return doc to save(doc)
    }

    /** Job 16: add.php keeps it, the new number shows, the document turns read-only. */
    private fun saveJob(kind: Kind) {
        val (doc, number) = makeDocument(kind)
        // The number is passed as the message, so a wrong prefix shows the number that was
        // received.
        assertTrue(number, number.startsWith(kind.prefix))
        val kept = AppDriver.backend.documents.all(kind.module).last()
        assertEquals(number, kept.get("document_no").asString)
        assertEquals("V001", kept.get("vendor_code").asString)
        // The backend keeps the quantity as the string typed, 5.
        assertEquals("5", kept.getAsJsonArray("stock_item")[0].asJsonObject.get("quantity").asString)
        assertEquals(View.GONE, doc.findViewById<View>(R.id.action_button).visibility)
        assertFalse(field(doc, R.id.vendor_code).enable)
        assertFalse(field(doc, R.id.remark).enable)
    }

    /** Opens [number] from the section's list as the user does. */
    private fun openFromList(main: ActivityMain, kind: Kind, number: String): BaseActivity {
        // Filters the list to the number first, so its row is among the laid-out children that
        // card() can see.
        main.findViewById<MaterialEditText>(R.id.search).text = number
        AppDriver.idleFor(200)
        AppDriver.idleUntil { cards(rows(main)).any { AppDriver.texts(it).contains(number) } }
        card(rows(main), number).performClick()
        val doc = AppDriver.follow(main, kind.screen)
        AppDriver.idleUntil { doc.findViewById<View>(R.id.vendor_code) != null }
        return doc
    }

    /** Job 17: a document kept on the server, opened from the list of a fresh start; view.php fills every page; Edit, a change, Save goes to edit.php. */
    private fun openEditJob(kind: Kind) {
        // One line of 5 of P001 at 1.00 each, seeded for V001. The opened screen must show that
        // vendor's name and address, P001 and total items 5.0.
        val line = obj("stock_code" to "P001", "stock_name" to "Mineral Water 500ml", "unit_cost" to "1.00", "quantity" to "5", "total_cost" to "5.00", "uom" to "PC")
        val number = seed(kind, "V001", lines = JsonArray().apply { add(line) })
        val main = openSection(kind)
        AppDriver.idleUntil { rows(main).adapter!!.itemCount > 0 }
        val doc = openFromList(main, kind, number)
        assertEquals(number, field(doc, R.id.document_number).text)
        assertEquals("Northern Beverages Supply", field(doc, R.id.vendor_name).text)
        assertEquals("10 Industrial Park", field(doc, R.id.vendor_address).text)
        assertEquals("Main Warehouse", doc.findViewById<MaterialDropdown>(if (kind === stockTrf) R.id.warehouse_from else R.id.warehouse).text)
        assertTrue(AppDriver.texts(lines(doc)).contains("P001"))
        assertEquals("5.0", text(doc, R.id.total_item))
        // The remark is locked, so the document opens read-only after the load.
        assertFalse(field(doc, R.id.remark).enable)

        // Edit from the toolbar unlocks the fields. The remark is changed, and P001's quantity
        // goes from 5 to 6, before saving.
        doc.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.edit_button, 0)
        assertTrue(field(doc, R.id.remark).enable)
        field(doc, R.id.remark).text = "Recounted"
        card(lines(doc), "P001").performClick()
        AppDriver.editLine(doc, "6")
        doc.findViewById<Button>(R.id.action_button).performClick()
        AppDriver.idleUntil { doc.findViewById<View>(R.id.action_button).visibility == View.GONE }
        val kept = AppDriver.backend.documents.all(kind.module).first { it.get("document_no").asString == number }
        assertEquals("Recounted", kept.get("remark").asString)
        assertEquals("6", kept.getAsJsonArray("stock_item")[0].asJsonObject.get("quantity").asString)
        assertTrue(kept.has("modified_at"))
    }

    /** Job 18: with no printer chosen the printer settings open; with one chosen the document reaches its socket. */
    private fun printJob(kind: Kind) {
        // Pairs a Bluetooth device and keeps it, so that a socket can be opened on it below.
        val printer = AppDriver.pairPrinter("Printer 58")
        val (doc, number) = makeDocument(kind)
        // No printer is stored yet, so the save is expected to open the printer settings dialog.
        AppDriver.idleUntil { doc.supportFragmentManager.findFragmentByTag("Dialog Printer") != null }
        assertTrue(doc.supportFragmentManager.findFragmentByTag("Dialog Printer") is DialogPrinter)

        // The printer and the paper size are written to preferences directly instead of being
        // picked in the dialog.
        doc.writeToPreference("printer", "Printer 58")
        doc.writeToPreference("paper_size", "58MM")
        // The printed bytes are read from the output sink of a socket the test opens on the paired
        // device with this service UUID.
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))).outputStreamSink
        val printed = ByteArrayOutputStream()
        // Edit then Save runs a second save, which must print now that a printer is stored.
        doc.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.edit_button, 0)
        doc.findViewById<Button>(R.id.action_button).performClick()
        AppDriver.idleUntil {
            while (sink.available() > 0) printed.write(sink.read())
            // ISO-8859-1 maps each byte to one character. Printing counts as done once Printed on
            // has arrived.
            printed.toString(Charsets.ISO_8859_1).contains("Printed on")
        }
        val text = printed.toString(Charsets.ISO_8859_1)
        assertTrue(text, text.contains(number))
        // The divider must be the 58 mm one from resources, matching the paper size written above.
        assertTrue(text.contains(doc.getString(R.string.divider_58)))
    }

    /**
     * Each of the five main jobs runs once per Kind; the extra jobs further down run on only some
     * of the types.
     */
    @Test fun stockInList() = listJob(stockIn)
    @Test fun stockOutList() = listJob(stockOut)
    @Test fun stockAdjList() = listJob(stockAdj)
    @Test fun stockTrfList() = listJob(stockTrf)

    @Test fun stockInNew() = newJob(stockIn)
    @Test fun stockOutNew() = newJob(stockOut)
    @Test fun stockAdjNew() = newJob(stockAdj)
    @Test fun stockTrfNew() = newJob(stockTrf)

    @Test fun stockInSave() = saveJob(stockIn)
    @Test fun stockOutSave() = saveJob(stockOut)
    @Test fun stockAdjSave() = saveJob(stockAdj)
    @Test fun stockTrfSave() = saveJob(stockTrf)

    @Test fun stockInOpenEdit() = openEditJob(stockIn)
    @Test fun stockOutOpenEdit() = openEditJob(stockOut)
    @Test fun stockAdjOpenEdit() = openEditJob(stockAdj)
    @Test fun stockTrfOpenEdit() = openEditJob(stockTrf)

    @Test fun stockInPrint() = printJob(stockIn)
    @Test fun stockOutPrint() = printJob(stockOut)
    @Test fun stockAdjPrint() = printJob(stockAdj)
    @Test fun stockTrfPrint() = printJob(stockTrf)

    /**
     * Adjustment and transfer lists: a search in a vendor's name and its numbers shows each document once; the screen
     * recreated with the list shown loads again and the list opens; a document naming a vendor or item not on the
     * device, or gone from the server, is reported and offers no Edit.
     */
    private fun listOpenJob(kind: Kind) {
        // Three documents for V001. For unsynced, the line code is changed to P999 after seeding;
        // gone is removed from the server after it is listed; for stray, the vendor is changed to
        // V999.
        val line = obj("stock_code" to "P001", "stock_name" to "Mineral Water 500ml", "unit_cost" to "1.00", "quantity" to "5", "total_cost" to "5.00", "uom" to "PC")
        val unsynced = seed(kind, "V001", lines = JsonArray().apply { add(line) })
        AppDriver.backend.documents.all(kind.module).last().getAsJsonArray("stock_item")[0].asJsonObject.addProperty("stock_code", "P999")
        val gone = seed(kind, "V001")
        val stray = seed(kind, "V001").also { AppDriver.backend.documents.all(kind.module).last().addProperty("vendor_code", "V999") }
        val main = openSection(kind)
        AppDriver.idleUntil { AppDriver.texts(rows(main)).contains(gone) }
        main.findViewById<MaterialEditText>(R.id.search).text = kind.prefix.take(1) // in "Northern Beverages Supply" too
        AppDriver.idleFor(200)
        val numbers = AppDriver.texts(rows(main)).filter { it.startsWith(kind.prefix) }
        assertTrue(numbers.contains(gone))
        // distinct equals the list only when no number is listed twice.
        assertEquals(numbers.distinct(), numbers)

        // The recreated screen must report ready before the drawer is used. The section is then
        // opened again and must still list gone.
        val again = AppDriver.recreate(main)
        assertTrue(AppDriver.idleUntil { again.isReady })
        again.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(kind.item, 0)
        AppDriver.idleFor(400)
        assertTrue(AppDriver.idleUntil { AppDriver.texts(rows(again)).contains(gone) })

        // Removed only now, so gone is still listed but its details no longer load.
        AppDriver.backend.documents.all(kind.module).removeIf { it.get("document_no").asString == gone }
        for (number in listOf(stray, unsynced, gone)) {
            // Reset on each pass so that the latest toast belongs to this document's tap.
            ShadowToast.reset()
            again.findViewById<MaterialEditText>(R.id.search).text = number
            AppDriver.idleFor(200)
            card(rows(again), number).performClick()
            // A vendor that the device does not hold is reported from the list and no screen
            // opens, so the loop moves on.
            if (number == stray) { assertEquals("Vendor not found on this device", ShadowToast.getTextOfLatestToast()); continue }
            val doc = AppDriver.follow(again, kind.screen)
            // unsynced and gone both open a screen that must show a toast. Only unsynced's toast
            // text is checked, and neither screen may offer Edit.
            assertTrue(AppDriver.idleUntil { ShadowToast.getTextOfLatestToast() != null })
            if (number == unsynced) assertEquals("Warehouse, stock item or unit not found on this device", ShadowToast.getTextOfLatestToast())
            assertFalse(number, doc.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.edit_button)!!.isVisible)
        }
    }

    /** A new document: the stock picker's Sync reloads and stops its spinner; the invoice number typed is kept on save. */
    private fun pickerSyncInvoiceJob(kind: Kind) {
        val doc = newDocument(openSection(kind), kind)
        fillInfo(doc, kind)
        // The invoice number is typed before the lines are added, to check that it lasts through
        // the picker and the save.
        field(doc, R.id.invoice_number).text = "INV-778"
        lines(doc)
        doc.supportFragmentManager.fragments.flatMap { listOfNotNull(it.view) }
            .map { it.findViewById<View>(R.id.fab) }.first { it != null && it.isShown }.performClick()
        AppDriver.idleUntil { rows(doc).childCount > 3 }
        // While the stock picker is shown, the menu's action_button is its Sync. The spinner
        // checked is the progress_frame of the fragment in fragment_container.
        shadowOf(doc).clickMenuItem(R.id.action_button)
        val spinner = doc.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView().findViewById<View>(R.id.progress_frame)
        assertTrue("picker Sync ends", AppDriver.idleUntil { spinner.visibility == View.GONE && ShadowToast.getTextOfLatestToast() == "Synced" })
        card(rows(doc), "P001").performClick()
        AppDriver.editLine(doc, "5")
        save(doc)
        // Each screen type exposes its own document property, reached by a smart cast. Any screen
        // that matches none of the first three is cast to the transfer screen.
        val document = when (doc) {
            is ActivityDocument -> doc.document
            is ActivityDocumentOut -> doc.document
            is ActivityDocumentAdj -> doc.document
            else -> (doc as ActivityDocumentTrf).document
        }
        assertEquals("INV-778", document.invoiceNumber)
    }

    /** A search found in a vendor's name and in its documents' numbers ("t" is in every seed vendor name and number) lists each document once. */
    private fun searchOnceJob(kind: Kind) {
        seed(kind, "V001")
        val main = openSection(kind)
        AppDriver.idleUntil { rows(main).adapter!!.itemCount > 0 }
        // All adapter items are counted before the search; an equal count after searching t shows
        // that no document was listed twice or dropped.
        val all = rows(main).adapter!!.itemCount
        main.findViewById<MaterialEditText>(R.id.search).text = "t"
        AppDriver.idleFor(200)
        assertEquals(all, rows(main).adapter!!.itemCount)
    }

    /** view.php fails for a listed document: no Edit is offered over pages that were never built. */
    private fun failedLoadJob(kind: Kind) {
        // Seeded and listed, then removed from the backend, so the row opens a document whose load
        // fails. The test waits for the spinner to hide before reading the menu.
        val number = seed(kind, "V001")
        val main = openSection(kind)
        AppDriver.idleUntil { rows(main).adapter!!.itemCount > 0 }
        AppDriver.backend.documents.all(kind.module).removeIf { it.get("document_no").asString == number }
        main.findViewById<MaterialEditText>(R.id.search).text = number
        AppDriver.idleUntil { cards(rows(main)).any { AppDriver.texts(it).contains(number) } }
        card(rows(main), number).performClick()
        val doc = AppDriver.follow(main, kind.screen)
        AppDriver.idleUntil { doc.findViewById<View>(R.id.progress_frame).visibility == View.GONE }
        assertFalse(doc.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.edit_button).isVisible)
    }

    /**
     * Search-once and failed-load run for stock in and stock out only, and list-open for
     * adjustment and transfer only.
     */
    @Test fun stockInPickerSyncInvoice() = pickerSyncInvoiceJob(stockIn)
    @Test fun stockOutPickerSyncInvoice() = pickerSyncInvoiceJob(stockOut)
    @Test fun stockAdjPickerSyncInvoice() = pickerSyncInvoiceJob(stockAdj)
    @Test fun stockTrfPickerSyncInvoice() = pickerSyncInvoiceJob(stockTrf)
    @Test fun stockInSearchOnce() = searchOnceJob(stockIn)
    @Test fun stockOutSearchOnce() = searchOnceJob(stockOut)
    @Test fun stockInFailedLoad() = failedLoadJob(stockIn)
    @Test fun stockOutFailedLoad() = failedLoadJob(stockOut)
    @Test fun stockAdjListOpen() = listOpenJob(stockAdj)
    @Test fun stockTrfListOpen() = listOpenJob(stockTrf)

    /** A new stock in started with a vendor shows that vendor before any is picked. */
    @Test fun stockInNewWithVendor() {
        val main = AppDriver.startMain()
        // Builds the Vendor extra from V001's row in the main screen's SQLite handler, so the
        // document starts from the vendor record the device holds.
        val vendor = com.rentanor.profiles.Vendor().populateFromSQLite(main.handlerSQLite, main.handlerSQLite.getData("vendor_code = 'V001'", "vendor").first())
        val intent = android.content.Intent(main, ActivityDocument::class.java)
            .putExtra("documentType", com.rentanor.enums.DocumentType.STOCK_IN).putExtra("vendor", vendor)
        // Built directly from the intent instead of through the list, with the document type and
        // the vendor set as extras.
        val doc = org.robolectric.Robolectric.buildActivity(ActivityDocument::class.java, intent).setup().get()
        AppDriver.idleUntil { doc.findViewById<View>(R.id.vendor_code) != null }
        assertEquals("Northern Beverages Supply", field(doc, R.id.vendor_name).text)
    }
}
