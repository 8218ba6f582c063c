/*
 * Keeps a unit-of-measure code and rate in the uom table, one row per code and stock item code
 * pair. createSQLite inserts a new row or delegates to updateSQLite, and populateFromSQLite reads
 * a row map back into the fields.
 */
package com.rentanor.profiles

import com.rentanor.handlers.HandlerSQLite

data class UOM(var code: String = "", var rate: String = "") : SQLiteData {
    override fun createSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        val dataValue = HashMap<String, String>()
        dataValue["code"] = code
        dataValue["stock_item_code"] = args["stock_item_code"]!!
        dataValue["rate"] = rate
        // Quotes are doubled so the values stay literals inside the SQL condition
        val existingRows = handlerSQLite.getData("code = '" + code.replace("'", "''") + "' and stock_item_code = '" + args["stock_item_code"]!!.replace("'", "''") + "'", "uom")
        if(existingRows.isEmpty()){
            handlerSQLite.insertData(dataValue, "uom")
        }
        else{
            // Passing dataValue as args gives updateSQLite the stock_item_code it needs for its
            // match.
            this.updateSQLite(handlerSQLite, dataValue)
        }
    }

    override fun updateSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        val dataValue = HashMap<String, String>()
        dataValue["code"] = code
        dataValue["rate"] = rate
        // Both keys go as bound arguments, and a missing stock_item_code throws before any update.
        handlerSQLite.updateData(dataValue, "uom", "code = ? and stock_item_code = ?", arrayOf(code, args["stock_item_code"]!!))
    }

    override fun populateFromSQLite(handlerSQLite: HandlerSQLite, dataValue: HashMap<String, String>): UOM {
        code = dataValue["code"]!!
        rate = dataValue["rate"]!!
        return this
    }


}
