/*
 * Stores one vendor's special price for an item in the vendor_special_price table. One column map
 * built from the properties serves both insert and update, and populateFromSQLite fills the same
 * object back from a row map.
 */
package com.rentanor.profiles

import com.rentanor.handlers.HandlerSQLite

data class VendorSpecialPriceItem(
    var vendorCode: String = "",
    var itemCode: String = "",
    var itemName: String = "",
    var type: String = "",
    var spType: String = "",
    var priceType: String = "",
    var categoryCode: String = "",
    var value: Double = 0.0,
    var validFrom: String = "",
    var validTo: String = ""
) : SQLiteData {

    private fun toDataValue() = HashMap<String, String>().apply {
        put("vendor_code", vendorCode)
        put("item_code", itemCode)
        put("item_name", itemName)
        put("type", type)
        put("sp_type", spType)
        put("price_type", priceType)
        put("category_code", categoryCode)
        put("value", value.toString())
        put("valid_from", validFrom)
        put("valid_to", validTo)
    }

    override fun createSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        handlerSQLite.insertData(toDataValue(), "vendor_special_price")
    }

    override fun updateSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        // Rows are matched on vendor code and item code together, so an update rewrites every row
        // with that pair.
        handlerSQLite.updateData(toDataValue(), "vendor_special_price",
            "vendor_code = ? and item_code = ?", arrayOf(vendorCode, itemCode))
    }

    override fun populateFromSQLite(handlerSQLite: HandlerSQLite, dataValue: HashMap<String, String>): VendorSpecialPriceItem {
        vendorCode = dataValue["vendor_code"]!!
        itemCode = dataValue["item_code"]!!
        itemName = dataValue["item_name"]!!
        type = dataValue["type"]!!
        spType = dataValue["sp_type"]!!
        priceType = dataValue["price_type"]!!
        categoryCode = dataValue["category_code"]!!
        value = dataValue["value"]!!.toDouble()
        validFrom = dataValue["valid_from"]!!
        validTo = dataValue["valid_to"]!!
        return this
    }
}
