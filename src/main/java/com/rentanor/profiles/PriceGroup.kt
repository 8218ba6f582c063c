/*
 * Moves one price group between this object and the "price_group" table via HandlerSQLite, with
 * code as its key. Populate copies code and name from a row map into this instance and returns it.
 */
package com.rentanor.profiles

import com.rentanor.handlers.HandlerSQLite

data class PriceGroup (
        var code: String = "",
        var name: String = ""
) : SQLiteData {

    override fun createSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {

        val dataValue = HashMap<String, String>()
        dataValue["code"] = code
        dataValue["name"] = name

        handlerSQLite.insertData(dataValue, "price_group")
    }

    override fun updateSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {

        val dataValue = HashMap<String, String>()
        dataValue["code"] = code
        dataValue["name"] = name

        // The row is found by the current code, so an update cannot change a group's code.
        handlerSQLite.updateData(dataValue, "price_group", "code = ?", arrayOf(code))
    }

    override fun populateFromSQLite(handlerSQLite: HandlerSQLite, dataValue: HashMap<String, String>): PriceGroup {

        code = dataValue["code"]!!
        name = dataValue["name"]!!

        return this
    }
}
