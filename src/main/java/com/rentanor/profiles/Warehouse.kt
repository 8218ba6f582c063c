/*
 * Maps a warehouse to and from the fixed "warehouse" table through HandlerSQLite, ignoring the
 * args map. Only warehouse_code and warehouse_name are written and read, so address lives only on
 * the object. equals and hashCode come from the data class and cover all three properties.
 */
package com.rentanor.profiles

import com.rentanor.handlers.HandlerSQLite
import java.util.HashMap

data class Warehouse(
    var warehouse_code: String = "",
    var warehouse_name: String = "",
    var address: String = ""
) : SQLiteData {
    override fun createSQLite(
        handlerSQLite: HandlerSQLite,
        args: HashMap<String, String>,
    ) {
        val dataValue = HashMap<String, String>().apply {
            put("warehouse_code", warehouse_code)
            put("warehouse_name", warehouse_name)
        }

        handlerSQLite.insertData(dataValue, "warehouse")
    }

    override fun updateSQLite(
        handlerSQLite: HandlerSQLite,
        args: HashMap<String, String>
    ) {
        val dataValue = HashMap<String, String>().apply {
            put("warehouse_code", warehouse_code)
            put("warehouse_name", warehouse_name)
        }

        // The row is matched on the current warehouse_code.
        handlerSQLite.updateData(dataValue, "warehouse", "warehouse_code = ?", arrayOf(warehouse_code))
    }

    override fun populateFromSQLite(
        handlerSQLite: HandlerSQLite,
        dataValue: HashMap<String, String>
    ): Warehouse {
        // Both keys must be present, or !! throws NullPointerException.
        warehouse_code = dataValue["warehouse_code"]!!
        warehouse_name = dataValue["warehouse_name"]!!

        return this
    }
}
