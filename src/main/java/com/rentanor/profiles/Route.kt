/*
 * Maps a route's code and name to and from the "route" table through HandlerSQLite; the code
 * column also acts as the row key for updates.
 */
package com.rentanor.profiles

import com.rentanor.handlers.HandlerSQLite

/**
 * A [Route] represents a route identified by a name and a code
 * */
data class Route(var name: String = "", var code: String = "") : SQLiteData {
    override fun createSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        val dataValue: HashMap<String, String> = HashMap()

        dataValue["code"] = code
        dataValue["name"] = name

        handlerSQLite.insertData(dataValue, "route")
    }

    override fun updateSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        val dataValue: HashMap<String, String> = HashMap()

        dataValue["code"] = code
        dataValue["name"] = name

        // Rows are matched on the current code, so a route whose code has changed matches no old
        // row.
        handlerSQLite.updateData(dataValue, "route", "code = ?", arrayOf(code))
    }

    override fun populateFromSQLite(handlerSQLite: HandlerSQLite, dataValue: HashMap<String, String>): Route {
        // Fills this instance in place and throws if either key is missing.
        code = dataValue["code"]!!
        name = dataValue["name"]!!

        return this
    }
}
