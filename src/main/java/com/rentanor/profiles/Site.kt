/*
 * Maps a site record to and from a local table named site: the create and update methods build a
 * column map from the fields plus a customer_code taken from the caller's args, and
 * populateFromSQLite copies a row map back into this object and returns it.
 */
package com.rentanor.profiles

import com.rentanor.handlers.HandlerSQLite

import java.util.HashMap

data class Site(
    var id: String = "",
    var code: String = "",
    var name: String = "",
    var contact: String = "",
    var address: String = ""
) : SQLiteData {

    /**
     * Requires args to hold customer_code, otherwise the !! throws NullPointerException before
     * anything is written.
     */
    override fun createSQLite(
        handlerSQLite: HandlerSQLite,
        args: HashMap<String, String>
    ) {

        // inserting into local database
        val dataValue = hashMapOf(
            "id" to this.id,
            "customer_code" to args["customer_code"]!!,
            "code" to this.code,
            "name" to this.name,
            "contact" to this.contact,
            "address" to this.address
        )

        handlerSQLite.insertData(dataValue, "site")

    }

    override fun updateSQLite(
        handlerSQLite: HandlerSQLite,
        args: HashMap<String, String>
    ) {

        // updating local database
        val dataValue = hashMapOf(
            "id" to this.id,
            "customer_code" to args["customer_code"]!!,
            "code" to this.code,
            "name" to this.name,
            "contact" to this.contact,
            "address" to this.address
        )

        // The row is matched on both id and code, so a code changed on this object no longer
        // matches the stored row.
        handlerSQLite.updateData(
            dataValue,
            "site",
            "id = ? and code = ?",
            arrayOf(this.id, this.code)
        )

    }

    override fun populateFromSQLite(
        handlerSQLite: HandlerSQLite,
        dataValue: HashMap<String, String>
    ) : Site {

        // Every listed column must be in the map or !! throws; customer_code is not read back.
        this.id = dataValue["id"]!!
        this.code = dataValue["code"]!!
        this.name = dataValue["name"]!!
        this.contact = dataValue["contact"]!!
        this.address = dataValue["address"]!!

        return this

    }

}
