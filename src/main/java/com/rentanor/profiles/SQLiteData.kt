package com.rentanor.profiles

import com.rentanor.handlers.HandlerSQLite
import java.io.Serializable

/**
 * A [SQLiteData] is an object that can be stored in, updated in and populated from SQLite
 * */
interface SQLiteData : Serializable {
    fun createSQLite(handlerSQLite: HandlerSQLite, args : HashMap<String, String> = HashMap())

    fun updateSQLite(handlerSQLite: HandlerSQLite, args : HashMap<String, String> = HashMap())

    /**
     * Fills this object from one row's column map and returns it. The implementations shown ignore
     * args in create and update.
     */
    fun populateFromSQLite(handlerSQLite: HandlerSQLite, dataValue : HashMap<String, String>) : SQLiteData
}
