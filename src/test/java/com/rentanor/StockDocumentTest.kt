package com.rentanor

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.rentanor.main.activities.ActivityMain
import com.rentanor.main.activities.BaseActivity
import com.rentanor.modules.stock_adj.activities.ActivityDocumentAdj
import com.rentanor.modules.stock_in.activities.ActivityDocument
import com.rentanor.modules.stock_item.activities.ActivityStockItem
import com.rentanor.modules.stock_out.activities.ActivityDocumentOut
import com.rentanor.modules.stock_trf.activities.ActivityDocumentTrf
import com.rentanor.views.MaterialDropdown
import com.rentanor.views.MaterialEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class StockDocumentTest {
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

    /** The list of the overlay in fragment_container (the list screen on the main screen, a search or picker on a document). */
    private fun rows(root: Activity): RecyclerView {
        val list = root.findViewById<View>(R.id.fragment_container).findViewById<RecyclerView>(R.id.recycler_view)
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        return list
    }

    private fun newDocument(main: ActivityMain, kind: Kind): BaseActivity {
        main.findViewById<ExtendedFloatingActionButton>(R.id.fab).performClick()
        val doc = AppDriver.follow(main, kind.screen)
        AppDriver.idleUntil { doc.findViewById<View>(R.id.vendor_code) != null }
        return doc
    }

    private fun field(doc: Activity, id: Int) = doc.findViewById<MaterialEditText>(id)

    /** Taps the vendor field, picks [code] from the vendor search, chooses the warehouse(s). */
    private fun fillInfo(doc: BaseActivity, kind: Kind, code: String = "V001") {
        field(doc, R.id.vendor_code).findViewById<View>(R.id.text_input_edit_text).requestFocus()
        AppDriver.idleUntil { rows(doc).childCount > 0 }
        val list = rows(doc)
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { AppDriver.texts(it).contains(code) }
        row.findViewById<View>(R.id.card_view).performClick()
        AppDriver.idleFor(300)
        field(doc, R.id.vendor_address).text = "10 Industrial Park"
        if (kind === stockTrf) {
            doc.findViewById<MaterialDropdown>(R.id.warehouse_from).text = "Main Warehouse"
            doc.findViewById<MaterialDropdown>(R.id.warehouse_to).text = "North Depot"
        } else doc.findViewById<MaterialDropdown>(R.id.warehouse).text = "Main Warehouse"
    }

    /** Opens tab 1's add button, picks [code] in the stock picker and enters [quantity] in the line editor. */
    private fun addLine(doc: BaseActivity, code: String, quantity: String) {
        doc.findViewById<ViewPager2>(R.id.viewpager).setCurrentItem(1, false)
        AppDriver.idleFor(100)
        doc.supportFragmentManager.fragments.flatMap { listOfNotNull(it.view) }
            .map { it.findViewById<View>(R.id.fab) }.first { it != null && it.isShown }.performClick()
        AppDriver.idleUntil { rows(doc).childCount > 3 }
        val list = rows(doc)
        (0 until list.childCount).map { list.getChildAt(it) }.first { AppDriver.texts(it).contains(code) }
            .findViewById<View>(R.id.card_view).performClick()
        editLine(doc, quantity)
    }

    /** Follows the line editor [doc] started, types [quantity], confirms and hands the result back. */
    private fun editLine(doc: BaseActivity, quantity: String) {
        val request = shadowOf(doc).nextStartedActivityForResult
        val editor = Robolectric.buildActivity(ActivityStockItem::class.java, request.intent).setup().get()
        field(editor, R.id.quantity).text = quantity
        editor.findViewById<Button>(R.id.action_button).performClick()
        shadowOf(doc).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(editor).resultIntent)
        AppDriver.idleFor(300)
    }

    private fun save(doc: BaseActivity): String {
        doc.findViewById<Button>(R.id.action_button).performClick()
        AppDriver.idleUntil { field(doc, R.id.document_number).text.isNotEmpty() }
        return field(doc, R.id.document_number).text
    }

    // ---------------------------------------------------------------- jobs

    private fun newAndSave(kind: Kind) {
        val main = openSection(kind)
        val doc = newDocument(main, kind)
        fillInfo(doc, kind)
        addLine(doc, "P001", "5")
        assertEquals("5.0", doc.findViewById<android.widget.TextView>(R.id.total_item).text.toString())
        val number = save(doc)
        assertTrue(number, number.startsWith(kind.prefix))
        val kept = AppDriver.backend.documents.all(kind.module).last()
        assertEquals(number, kept.get("document_no").asString)
    }

    @Test fun stockInNewDocumentSaves() = newAndSave(stockIn)
}
