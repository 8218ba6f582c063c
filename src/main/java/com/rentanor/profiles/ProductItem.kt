/*
 * Moves one product line between this object and the "product_item" table via HandlerSQLite, and
 * can also write it as a line of a document into a table the caller names. All values are kept as
 * strings, and amount is stored as given rather than computed from unit price and quantity. Create
 * and update send the same six columns. Populate reads all six back, throwing if any key is
 * missing, and returns this instance.
 */
package com.rentanor.profiles

import com.rentanor.handlers.HandlerSQLite

data class ProductItem (
        var id: String = "",
        var code: String = "",
        var name: String = "",
        var unitPrice: String = "",
        var quantity: String = "",
        var amount: String = ""
) : SQLiteData {

        override fun createSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {

                val dataValue = HashMap<String, String>()
                dataValue["id"] = id
                dataValue["code"] = code
                dataValue["name"] = name
                dataValue["unit_price"] = unitPrice
                dataValue["quantity"] = quantity
                dataValue["amount"] = amount

                handlerSQLite.insertData(dataValue, "product_item")
        }

        override fun updateSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {

                val dataValue = HashMap<String, String>()
                dataValue["id"] = id
                dataValue["code"] = code
                dataValue["name"] = name
                dataValue["unit_price"] = unitPrice
                dataValue["quantity"] = quantity
                dataValue["amount"] = amount

                // Rows are matched by code, not by id.
                handlerSQLite.updateData(dataValue, "product_item", "code = ?", arrayOf(code))
        }

        override fun populateFromSQLite(handlerSQLite: HandlerSQLite, dataValue: HashMap<String, String>): ProductItem {

                id = dataValue["id"]!!
                code = dataValue["code"]!!
                name = dataValue["name"]!!
                unitPrice = dataValue["unit_price"]!!
                quantity = dataValue["quantity"]!!
                amount = dataValue["amount"]!!

                return this
        }

        /**
         * args must supply "document_number" and "table_name", or the !! throws; the item's code
         * is written as stock_item_code.
         */
        fun insertDocumentStockItem(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {

                val dataValue = HashMap<String, String>()
                dataValue["document_number"] = args["document_number"]!!
                dataValue["stock_item_code"] = code
                dataValue["unit_price"] = unitPrice
                dataValue["quantity"] = quantity
                dataValue["amount"] = amount

                handlerSQLite.insertData(dataValue, args["table_name"]!!)
        }
}
