/*
 * Moves one price row between this object and the "price" table via HandlerSQLite. The stock item
 * code is never held as a field: create and update take it from args, and populate leaves it out,
 * copying only id, group code and unit price back and returning this same instance.
 */
package com.rentanor.profiles

import com.rentanor.handlers.HandlerSQLite

data class Price (
        var id: String = "",
        var groupCode: String = "",
        var unitPrice: String = ""
) : SQLiteData {

    override fun createSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {

        val dataValue = HashMap<String, String>()
        dataValue["group_code"] = groupCode
        dataValue["stock_item_code"] = args["stock_item_code"]!!
        dataValue["unit_price"] = unitPrice

        handlerSQLite.insertData(dataValue, "price")
    }

    override fun updateSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {

        val dataValue = HashMap<String, String>()
        dataValue["group_code"] = groupCode
        dataValue["stock_item_code"] = args["stock_item_code"]!!
        dataValue["unit_price"] = unitPrice

        // Only the row whose id and stock item code both match is updated.
        handlerSQLite.updateData(dataValue, "price", "id = ? and stock_item_code = ?", arrayOf(id, args["stock_item_code"]!!))
    }

    override fun populateFromSQLite(handlerSQLite: HandlerSQLite, dataValue: HashMap<String, String>): Price {

        id = dataValue["id"]!!
        groupCode = dataValue["group_code"]!!
        unitPrice = dataValue["unit_price"]!!

        return this
    }
}
