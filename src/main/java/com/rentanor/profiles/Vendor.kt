/*
 * Maps a vendor record to and from rows of a SQLite table through HandlerSQLite. createSQLite and
 * updateSQLite copy every property into a column-name map and hand it to the handler, with the
 * table named by args["table_name"]. populateFromSQLite does the reverse: it fills this same
 * instance from a row map and returns it, so the call can be chained. Equality and hashing rest on
 * id alone.
 */
package com.rentanor.profiles

import com.rentanor.handlers.HandlerSQLite
import java.util.HashMap

data class Vendor(
    var id: String = "",
    var vendor_code: String = "",
    var vendor_name: String = "",
    var address: String = "",
    var address_delivery: String = "",
    var contact_person: String = "",
    var telephone: String = "",
    var mobile_phone: String = "",
    var email: String = "",
    var latitude: String = "",
    var longitude: String = "",
    var route_code: String = "",
    var group_code: String = "",
    var remark: String = "",
    var status: String = ""
) : SQLiteData {
    override fun createSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        // The "table_name" key must be present in args, or !! throws NullPointerException before
        // anything is written.
        val tableName = args.get("table_name")!!
        // Keys are the column names, and each value is the current property, which is an empty
        // string unless it was set.
        val dataValue = HashMap<String, String>().apply {
            put("id", id)
            put("vendor_code", vendor_code)
            put("vendor_name", vendor_name)
            put("address", address)
            put("address_delivery", address_delivery)
            put("contact_person", contact_person)
            put("telephone", telephone)
            put("mobile_phone", mobile_phone)
            put("email", email)
            put("latitude", latitude)
            put("longitude", longitude)
            put("route_code", route_code)
            put("group_code", group_code)
            put("remark", remark)
            put("status", status)
        }

        handlerSQLite.insertData(dataValue, tableName)
    }

    override fun updateSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        val tableName = args.get("table_name")!!
        val dataValue = HashMap<String, String>().apply {
            put("id", id)
            put("vendor_code", vendor_code)
            put("vendor_name", vendor_name)
            put("address", address)
            put("address_delivery", address_delivery)
            put("contact_person", contact_person)
            put("telephone", telephone)
            put("mobile_phone", mobile_phone)
            put("email", email)
            put("latitude", latitude)
            put("longitude", longitude)
            put("route_code", route_code)
            put("group_code", group_code)
            put("remark", remark)
            put("status", status)
        }

        // The where-clause uses the current id and vendor_code, so the row that gets updated must
        // match both values as they stand now.
        handlerSQLite.updateData(dataValue, tableName, "id = ? and vendor_code = ?", arrayOf(id, vendor_code))
    }

    override fun populateFromSQLite(
        handlerSQLite: HandlerSQLite,
        dataValue: HashMap<String, String>
    ): Vendor {
        // Every key read with !! must be present in dataValue, or a NullPointerException is thrown
        // and the instance is left partly filled.
        id = dataValue["id"]!!
        vendor_code = dataValue["vendor_code"]!!
        vendor_name = dataValue["vendor_name"]!!
        address = dataValue["address"]!!
        address_delivery = dataValue["address_delivery"]!!
        contact_person = dataValue["contact_person"]!!
        telephone = dataValue["telephone"]!!
        mobile_phone = dataValue["mobile_phone"]!!
        email = dataValue["email"]!!
        route_code = dataValue["route_code"]!!
        group_code = dataValue["group_code"]!!
        remark = dataValue["remark"]!!
        status = dataValue["status"]!!
        // "location" holds "latitude, longitude"
        val location = dataValue["location"]
        // latitude and longitude are taken only from "location", not from keys of their own; when
        // it is absent or empty they keep their earlier values.
        if (location != null && location.isNotEmpty()) {
            // The separator is exactly a comma and one space, so "-6.2, 106.8" gives latitude
            // "-6.2" and longitude "106.8".
            val lLatLng = dataValue["location"]!!.split(", ")
            val lLatitude = lLatLng[0]
            val lLongitude = lLatLng[1]

            latitude = lLatitude
            longitude = lLongitude
        }

        return this
    }

    // Vendors are identified by their id only
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass rather than using "is" keeps equality symmetric.
        if (javaClass != other?.javaClass) return false
        // The smart cast is possible because the class check above has already passed.
        other as Vendor
        return id == other.id
    }

    /**
     * Hashing on id only keeps it in line with equals, so two vendors with the same id share a
     * hash however their other fields differ.
     */
    override fun hashCode(): Int = id.hashCode()
}
