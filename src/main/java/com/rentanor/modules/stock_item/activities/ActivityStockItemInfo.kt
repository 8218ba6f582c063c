/*
 * Shows a StockItem, passed in the intent under "stockItem", as a read-only summary. onCreate
 * finds the toolbar and the code, name and base-unit fields, fills them from the item and makes
 * the toolbar's navigation act as back.
 */
package com.rentanor.modules.stock_item.activities

import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.rentanor.R
import com.rentanor.main.activities.BaseActivity
import com.rentanor.modules.stock_item.adapters.GridRecyclerViewAdapter
import com.rentanor.profiles.StockItem
import com.rentanor.views.MaterialEditText

class ActivityStockItemInfo: BaseActivity() {

    private lateinit var toolbar: MaterialToolbar

    private lateinit var stockCodeText: MaterialEditText
    private lateinit var stockNameText: MaterialEditText
    private lateinit var baseUomText: MaterialEditText
    private lateinit var unitPriceText: MaterialEditText
    private lateinit var noUomText: TextView
    private lateinit var noPriceGroupText: TextView
    private lateinit var uomRecyclerView: RecyclerView
    private lateinit var priceGroupRecyclerView: RecyclerView

    private lateinit var uomRecyclerViewAdapter: GridRecyclerViewAdapter
    private lateinit var priceGroupRecyclerViewAdapter: GridRecyclerViewAdapter

    /**
     * Read once in onCreate from the same "stockItem" extra key that ActivityStockItem reads.
     */
    private lateinit var stockItem: StockItem

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_item_info)

        // Get UI Controls
        toolbar             = findViewById(R.id.toolbar)
        stockCodeText       = findViewById(R.id.code)
        stockNameText       = findViewById(R.id.name)
        baseUomText         = findViewById(R.id.base_uom)

        // Get Stock Item
        stockItem           = intent.getSerializableExtra("stockItem") as StockItem

        // Set Controls
        stockCodeText.setText(stockItem.code)
        stockNameText.setText(stockItem.name)
        // Shows the item's baseUOM text, whereas the editor screen shows the code of the currently
        // chosen unit.
        baseUomText.setText(stockItem.baseUOM)

        // Navigation only goes back, and this screen sets no result.
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

}
