/*
 * Stores a customer's visiting schedule as one "route_planning" row. The row holds the customer's
 * id, code and name, plus one column per day parting, named by the lowercased enum name, which
 * lists that parting's days. Updates find the row by customer code. Loading restores only the
 * customer fields: days are not read back. None of these methods use currentDayParting.
 */
package com.rentanor.profiles

import com.rentanor.enums.DayParting
import com.rentanor.handlers.HandlerSQLite
import java.time.DayOfWeek

/**
 * A [RoutePlanning] represents the days and day partings on which a customer is visited
 * */
data class RoutePlanning(var customer: Customer = Customer(), var currentDayParting: DayParting = DayParting.MORNING,
                         var days: ArrayList<Pair<DayOfWeek, DayParting>> = ArrayList()) : SQLiteData {
    override fun createSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        val dataValue: HashMap<String, String> = HashMap()

        dataValue["customer_id"] = customer.id
        dataValue["customer_code"] = customer.code
        dataValue["customer_name"] = customer.name

        // Days sharing a day parting are stored comma separated in that parting's column
        for (day in days) {
            val stringBuilder = StringBuilder()

            if (!dataValue[day.second.name.lowercase()].isNullOrEmpty()) stringBuilder.append(
                dataValue[day.second.name.lowercase()]
            ).append(",")

            // DayOfWeek prints its enum name, so (MONDAY, MORNING) then (FRIDAY, MORNING) give
            // morning = "MONDAY,FRIDAY"; a repeated pair is written twice.
            stringBuilder.append(day.first)

            dataValue[day.second.name.lowercase()] = stringBuilder.toString()
        }

        handlerSQLite.insertData(dataValue, "route_planning")
    }

    override fun updateSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        val dataValue: HashMap<String, String> = HashMap()

        dataValue["customer_id"] = customer.id
        dataValue["customer_code"] = customer.code
        dataValue["customer_name"] = customer.name

        // Same joining as createSQLite, written inline.
        for (day in days) dataValue[day.second.name.lowercase()] =
            if (dataValue[day.second.name.lowercase()].isNullOrEmpty()) day.first.toString()
            else "${dataValue[day.second.name.lowercase()]}," + day.first.toString()

        handlerSQLite.updateData(
            dataValue, "route_planning", "customer_code = ?", arrayOf(customer.code)
        )
    }

    override fun populateFromSQLite(handlerSQLite: HandlerSQLite, dataValue: HashMap<String, String>): RoutePlanning {
        // Changes the existing customer object rather than creating a new one; a missing key
        // throws.
        customer.id = dataValue["customer_id"]!!
        customer.code = dataValue["customer_code"]!!
        customer.name = dataValue["customer_name"]!!

        return this
    }
}
