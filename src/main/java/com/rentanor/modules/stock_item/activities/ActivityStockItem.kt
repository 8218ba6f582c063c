/*
 * Edits one StockItem passed in the launching intent under "stockItem" and hands it back as the
 * activity result. The optional "position" extra relabels the button "Edit" and is echoed back in
 * the result. The optional "isEdit" extra can make every field read-only and hide the button.
 * Picking a unit recomputes the unit price from the base price and that unit's rate, and typing a
 * quantity recomputes the total through calculateTotals. The button validates the quantity, copies
 * the fields into the item, sets RESULT_OK and leaves.
 */
package com.rentanor.modules.stock_item.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.rentanor.R
import com.rentanor.main.activities.BaseActivity
import com.rentanor.profiles.StockItem
import com.rentanor.views.MaterialDropdown
import com.rentanor.views.MaterialEditText

class ActivityStockItem: BaseActivity() {

    private lateinit var toolbar: MaterialToolbar

    private lateinit var stockCodeText: MaterialEditText
    private lateinit var stockNameText: MaterialEditText
    private lateinit var uomText: MaterialDropdown
    private lateinit var quantityText: MaterialEditText
    private lateinit var totalAmountText: TextView

    private lateinit var actionButton: MaterialButton

    private lateinit var stockItem: StockItem
    /**
     * -1 means no position extra arrived, and the result then carries no position, which lets the
     * caller tell a new item from an edit at that index.
     */
    private var position: Int = -1
    /**
     * Editable unless the caller passes "isEdit" as false.
     */
    private var isEdit: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_item)

        // Get UI Controls
        toolbar             = findViewById(R.id.toolbar)
        stockCodeText       = findViewById(R.id.stock_code)
        stockNameText       = findViewById(R.id.stock_name)
        uomText             = findViewById(R.id.unit_of_measurement)
        quantityText        = findViewById(R.id.quantity)
        totalAmountText     = findViewById(R.id.total_amt)
        actionButton        = findViewById(R.id.action_button)

        // Get Stock Item
        stockItem           = intent.getSerializableExtra("stockItem") as StockItem

        // The presence of the key, not its value, switches the label to "Edit".
        if (intent.hasExtra("position")) {
            this.position = intent.getIntExtra("position", -1)
            actionButton.text = "Edit"
        }

        if (intent.hasExtra("isEdit")) {
            isEdit = intent.getBooleanExtra("isEdit", true)
        }

        // Set Controls
        uomText.setDropdownList(stockItem.uomList.map {uom -> uom.code} as ArrayList<String>)
        stockCodeText.setText(stockItem.code)
        stockNameText.setText(stockItem.name)
        uomText.setText(stockItem.uom.code)
        quantityText.setText(stockItem.quantity)

        // An empty stored total is displayed as "0.00".
        var totalAmount = stockItem.totalAmount
        totalAmountText.text = if (totalAmount.isEmpty()) "0.00" else totalAmount

        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // For example, a base price of "10" and a picked unit with rate "12" give unitPrice
        // "120.00", and calculateTotals then multiplies that by the quantity.
        uomText.setOnItemClickListener { _, _, _, _ ->

            // compute unit price
            stockItem.uom = stockItem.uomList.first { uom -> uom.code == uomText.text }
            // Setting unitPrice here matters because calculateTotals only fills unitPrice while it
            // is empty, so without this a changed unit would keep the old price.
            stockItem.unitPrice = "%.2f".format(stockItem.baseUnitPrice.toDouble() * stockItem.uom.rate.toDouble())

            calculateTotals()
        }

        initOnTextChanges()

        actionButton.setOnClickListener {

            // Nothing is written back to the item unless quantity is a number.
            if (validateInputs()) {

                // Update stock item
                stockItem.code              = stockCodeText.text
                stockItem.name              = stockNameText.text
                stockItem.uom               = stockItem.uomList.first { uom -> uom.code == uomText.text }
                stockItem.quantity          = quantityText.text
                // The total is copied from the displayed text, so it is whatever calculateTotals
                // last wrote or the value shown at start.
                stockItem.totalAmount       = totalAmountText.text.toString()

                val intent = Intent()
                intent.putExtra("stockItem", stockItem)

                // Add position if Edit
                if (this.position != -1) {
                    intent.putExtra("position", this.position)
                }

                // The result is set before onBackPressed closes the screen so the caller receives
                // the updated item.
                setResult(RESULT_OK, intent)
                onBackPressed()
            }
        }

        // Set editable fields
        stockCodeText.setEnable(isEdit)
        stockNameText.setEnable(isEdit)
        uomText.setEnable(isEdit)
        quantityText.setEnable(isEdit)
        actionButton.visibility = if (!isEdit) View.GONE else View.VISIBLE
    }

    private fun initOnTextChanges() {
        // Each edit of the quantity, including clearing it, refreshes the total immediately.
        quantityText.doOnTextChange { _, _, _, _ ->
            calculateTotals()
        }
    }

    /**
     * The total is quantity times the unit price; without a picked unit the price is the base price
     * times the current unit's rate. An empty quantity, or text not yet a number such as a lone
     * ".", counts as 0, shown as "0.00".
     */
    private fun calculateTotals() {
        // For example, quantity "3" with unitPrice "120.00" gives a total of "360.00".
        val quantity = quantityText.text.toDoubleOrNull() ?: 0.0
        // Filled only when empty, so a price set from a unit pick stays until the next pick.
        if (stockItem.unitPrice.isEmpty()) {
            stockItem.unitPrice = "%.2f".format(stockItem.baseUnitPrice.ifEmpty { "0.0" }.toDouble() * (stockItem.uom.rate.toDoubleOrNull() ?: 1.0))
        }
        totalAmountText.text = "%.2f".format(quantity * stockItem.unitPrice.toDouble())
    }

    private fun validateInputs(): Boolean {
        var isValidInputs = true

        // Only quantity is checked, that it is a number; every other field is saved as entered.
        if (quantityText.text.toDoubleOrNull() == null) {
            quantityText.error = "Please enter quantity"
            isValidInputs = false
        }

        return isValidInputs
    }
}
