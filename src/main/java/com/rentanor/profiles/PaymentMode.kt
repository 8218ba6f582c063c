/*
 * Copies a payment mode's code and name to and from rows of the payment_mode table through
 * HandlerSQLite.
 */
package com.rentanor.profiles

import com.rentanor.handlers.HandlerSQLite

data class PaymentMode(
    var code:String = "",
    var name:String = ""
): SQLiteData {
    /**
     * The args map is not read here; both fields are written as one new row.
     */
    override fun createSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        val dataValue = hashMapOf<String, String>()
        dataValue["code"] = code
        dataValue["name"] = name

        handlerSQLite.insertData(dataValue,"payment_mode")
    }

    override fun updateSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        val dataValue = hashMapOf<String, String>()
        dataValue["code"] = code
        dataValue["name"] = name

        // The row to change is matched by the current code value, so code acts as the row's key.
        handlerSQLite.updateData(dataValue,"payment_mode", "code = ?", arrayOf(code))
    }

    override fun populateFromSQLite(
        handlerSQLite: HandlerSQLite,
        dataValue: HashMap<String, String>
    ): PaymentMode {
        // Fills this same instance and returns it. A map missing "code" or "name" makes !! throw
        // NullPointerException.
        return this.apply {
            code = dataValue["code"]!!
            name = dataValue["name"]!!
        }
    }
}
