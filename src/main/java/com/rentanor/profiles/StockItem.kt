/*
 * Keeps a stock item's catalog data together with the line values it carries on a document, and
 * copies it to and from SQLite. Creating or updating writes the item's own stock_item row, then
 * passes each UOM and Price in its lists the item's code as stock_item_code. Loading fills the
 * fields from a row map, then reads the matching uom and price rows back into the lists. A
 * separate call writes the item as a line of a document, using the per-line fields (chosen unit,
 * price, quantity, discounts, totals) that the stock_item row does not hold.
 */
package com.rentanor.profiles

import android.database.DatabaseUtils
import com.rentanor.handlers.HandlerSQLite

data class StockItem (
    var id                      : String = "",
    var code                    : String = "",
    var name                    : String = "",
    var baseUOM                 : String = "",
    var baseUnitPrice           : String = "",
    var uom                     : UOM = UOM(),
    var unitPrice               : String = "",
    var quantity                : String = "",
    var discountPercentage      : String = "",
    var discountAmount          : String = "",
    var taxPercentage           : String = "",
    var totalDiscountAmount     : String = "",
    var totalAmount             : String = "",
    var emptyStockCode          : String = "",
    var emptyStockName          : String = "",
    var exchangeForEmpty        : String = "",
    var uomList                 : ArrayList<UOM> = ArrayList(),
    var priceList               : ArrayList<Price> = ArrayList()
): SQLiteData {

    override fun createSQLite (handlerSQLite: HandlerSQLite, args: HashMap<String, String>){

        val stockItemMap = HashMap<String, String>()
        // All values, prices included, are stored as the strings they hold, with no parsing or
        // formatting.
        stockItemMap["id"] = id
        stockItemMap["code"] = code
        stockItemMap["name"] = name
        stockItemMap["base_uom_code"] = baseUOM
        stockItemMap["base_unit_price"] = baseUnitPrice
        stockItemMap["empty_stock_code"] = emptyStockCode
        handlerSQLite.insertData(stockItemMap, "stock_item")

        for (uomData in uomList) {
            uomData.createSQLite(handlerSQLite, hashMapOf("stock_item_code" to code))
        }
        for (priceData in priceList) {
            priceData.createSQLite(handlerSQLite, hashMapOf("stock_item_code" to code))
        }
    }
    override fun updateSQLite (handlerSQLite: HandlerSQLite, args: HashMap<String, String>){

        val stockItemMap = HashMap<String, String>()
        stockItemMap["id"] = id
        stockItemMap["code"] = code
        stockItemMap["name"] = name
        stockItemMap["base_uom_code"] = baseUOM
        stockItemMap["base_unit_price"] = baseUnitPrice
        stockItemMap["empty_stock_code"] = emptyStockCode
        // The row is matched by the current code, so a changed code finds no existing row to
        // update.
        handlerSQLite.updateData(stockItemMap, "stock_item", "code = ?", arrayOf(code))

        for (uomData in uomList) {
            uomData.updateSQLite(handlerSQLite, hashMapOf("stock_item_code" to code))
        }
        for (priceData in priceList) {
            priceData.updateSQLite(handlerSQLite, hashMapOf("stock_item_code" to code))
        }
    }

    override fun populateFromSQLite (handlerSQLite: HandlerSQLite, dataValue: HashMap<String, String>): StockItem {

        // Each key must be present in dataValue, or the !! throws a NullPointerException.
        id = dataValue["id"]!!
        code = dataValue["code"]!!
        name = dataValue["name"]!!
        baseUOM = dataValue["base_uom_code"]!!
        baseUnitPrice = dataValue["base_unit_price"]!!
        this.emptyStockCode = dataValue["empty_stock_code"]!!

        // Load the units of measure and prices linked to this stock item
        val codeLiteral = DatabaseUtils.sqlEscapeString(code)
        for (item in handlerSQLite.getData("stock_item_code = $codeLiteral","uom")) {
            val uomData = UOM().populateFromSQLite(handlerSQLite, item)
            // Rows are appended to the existing list, so loading into an item that already holds
            // entries keeps them as well.
            uomList.add(uomData)
        }
        for (item in handlerSQLite.getData("stock_item_code = $codeLiteral", "price")) {
            val priceData = Price().populateFromSQLite(handlerSQLite, item)
            priceList.add(priceData)
        }
        return this
    }

    fun insertDocumentStockItem(handlerSQLite: HandlerSQLite, args: HashMap<String, String>){
        val documentProductMap = HashMap<String, String>()
        // args must hold document_number and table_name, or the !! throws.
        documentProductMap["document_number"] = args["document_number"]!!
        documentProductMap["stock_item_code"] = code
        // The unit chosen for this line is stored, not baseUOM.
        documentProductMap["uom_code"] = uom.code
        documentProductMap["unit_price"] = unitPrice
        documentProductMap["quantity"] = quantity
        documentProductMap["empty_stock_code"] = emptyStockCode
        documentProductMap["discount_percentage"] = discountPercentage
        documentProductMap["discount_amount"] = discountAmount
        documentProductMap["total_discount"] = totalDiscountAmount
        documentProductMap["total_amount"] = totalAmount

        // The target table comes from the caller.
        handlerSQLite.insertData(documentProductMap, args["table_name"]!!)
    }
}
