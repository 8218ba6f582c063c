/*
 * Holds one customer record and moves it to and from SQLite rows through HandlerSQLite. A write
 * builds a column map from the fields and inserts or updates it in the table named in args, then
 * hands each site the customer code so the sites are written too. A read fills the fields from one
 * row, then looks up the linked price group and route by their codes and every site row whose
 * customer_code matches. Only a table named customer gets the telephone as contact and the group,
 * route and location columns.
 */
package com.rentanor.profiles

import com.rentanor.handlers.HandlerSQLite

data class Customer (
    var id: String = "",
    var name: String = "",
    var code: String = "",
    var contact: String = "",
    var address: String = "",
    var contactPerson: String = "",
    var telephone: String = "",
    var mobilePhone: String = "",
    var email: String = "",
    var priceGroup: PriceGroup = PriceGroup(),
    var customerGroup: String = "",
    var route: Route = Route(),
    var remark: String = "",
    var latitude: String = "",
    var longitude: String = "",
    var sites: ArrayList<Site> = arrayListOf()
) : SQLiteData {

    override fun createSQLite(
        handlerSQLite: HandlerSQLite,
        args: HashMap<String, String>
    ) {
        // A missing table_name key throws here, before anything is written.
        val tableName = args["table_name"]!!

        val dataValue: HashMap<String, String> = HashMap()
        dataValue["id"] = id
        dataValue["name"] = name
        dataValue["code"] = code
        // For the customer table the contact column holds the telephone; any other table stores
        // the contact field.
        dataValue["contact"] = if (tableName == "customer") telephone else contact
        dataValue["address"] = address
        dataValue["contact_person"] = contactPerson
        dataValue["mobile_phone"] = mobilePhone
        dataValue["email"] = email
        dataValue["remark"] = remark
        if (tableName == "customer") {
            dataValue["price_group_code"] = priceGroup.code
            dataValue["customer_group_code"] = customerGroup
            dataValue["route_code"] = route.code
            dataValue["location"] = "$latitude, $longitude"
        }

        handlerSQLite.insertData(
            dataValue,
            tableName
        )

        // Sites are written after the customer row, each given only this customer's code as its
        // args.
        for (site in sites) {
            site.createSQLite(
                handlerSQLite,
                hashMapOf("customer_code" to code)
            )
        }
    }

    override fun updateSQLite(
        handlerSQLite: HandlerSQLite,
        args: HashMap<String, String>
    ) {
        val tableName = args["table_name"]!!

        val dataValue: HashMap<String, String> = HashMap()
        dataValue["id"] = id
        dataValue["name"] = name
        dataValue["code"] = code
        dataValue["contact"] = if (tableName == "customer") telephone else contact
        dataValue["address"] = address
        dataValue["contact_person"] = contactPerson
        dataValue["mobile_phone"] = mobilePhone
        dataValue["email"] = email
        dataValue["remark"] = remark
        if (tableName == "customer") {
            dataValue["price_group_code"] = priceGroup.code
            dataValue["customer_group_code"] = customerGroup
            dataValue["route_code"] = route.code
            dataValue["location"] = "$latitude, $longitude"
        }

        // Only the row matching both id and code is changed.
        handlerSQLite.updateData(
            dataValue,
            tableName,
            "id = ? and code = ?",
            arrayOf(id, code)
        )

        for (site in sites) {
            site.updateSQLite(
                handlerSQLite,
                hashMapOf("customer_code" to code)
            )
        }
    }

    override fun populateFromSQLite(
        handlerSQLite: HandlerSQLite,
        dataValue: HashMap<String, String>
    ): Customer {
        id = dataValue["id"]!!
        name = dataValue["name"]!!
        code = dataValue["code"]!!
        contact = dataValue["contact"]!!
        // Telephone mirrors contact because the customer table writes the telephone into the
        // contact column.
        telephone = contact
        address = dataValue["address"]!!
        contactPerson = dataValue["contact_person"]!!
        mobilePhone = dataValue["mobile_phone"]!!
        email = dataValue["email"]!!
        customerGroup = dataValue["customer_group_code"] ?: ""
        remark = dataValue["remark"]!!
        // Location is stored as "latitude, longitude"
        if (!dataValue["location"].isNullOrEmpty()) {
            // "12.5, 99.1" splits into "12.5" and "99.1"; a value without ", " leaves one part,
            // and reading location[1] then throws.
            val location = dataValue["location"]!!.split(", ")
            latitude = location[0]
            longitude = location[1]
        }

        val groupCode = dataValue["price_group_code"]
        val routeCode = dataValue["route_code"]

        // An empty or missing code, or a code with no matching row, leaves the default PriceGroup
        // in place; the route below works the same way.
        if (!groupCode.isNullOrEmpty()) {
            val priceGroupData = handlerSQLite.getData(
                "code = ${quoteLiteral(groupCode)}",
                "price_group"
            )

            if (priceGroupData.isNotEmpty()) {
                priceGroup = PriceGroup().populateFromSQLite(
                    handlerSQLite,
                    priceGroupData.first()
                )
            }
        }

        if (!routeCode.isNullOrEmpty()) {
            val routeData = handlerSQLite.getData(
                "code = ${quoteLiteral(routeCode)}",
                "route"
            )

            if (routeData.isNotEmpty()) {
                route = Route().populateFromSQLite(
                    handlerSQLite,
                    routeData.first()
                )
            }
        }

        val siteData = handlerSQLite.getData(
            whereCls = "customer_code = ${quoteLiteral(code)}",
            tableName = "site"
        )

        // Rows are appended, so sites already in the list stay alongside the loaded ones.
        for (obj in siteData) {
            sites.add(
                Site().populateFromSQLite(
                    handlerSQLite,
                    obj
                )
            )
        }

        return this
    }

    /**
     * Doubles each single quote and wraps the result in quotes, so O'Hara becomes 'O''Hara' inside
     * the where clause.
     */
    private fun quoteLiteral(value: String): String =
        "'" + value.replace("'", "''") + "'"

    /**
     * Two customers are equal when their ids match, whatever their other fields hold.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Customer

        return this.id == other.id
    }

    // Equal customers share an id, so the hash is the id's alone.
    override fun hashCode(): Int = id.hashCode()
}
