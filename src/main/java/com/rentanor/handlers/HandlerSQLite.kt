/*
 * Stores the app's records in a local SQLite database and hands them out as lists of string maps.
 * A single shared helper creates the tables on first open and rebuilds them on a version bump. The
 * generic insert, query, update and delete methods take a table name from the companion constants
 * and column-to-value maps. Inserts stamp created_date and modified_date, and updates stamp
 * modified_date, all with local time. Every query passes through convertCursorToMapList, so
 * callers receive plain strings whatever the column type. Only getAllPaymentModes maps rows to a
 * typed object.
 */
package com.rentanor.handlers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.rentanor.R
import com.rentanor.profiles.PaymentMode
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The database file name comes from a string resource. Version 8 is passed on, so SQLiteOpenHelper
 * calls onCreate when no file exists yet and onUpgrade when the stored version is lower than 8.
 */
class HandlerSQLite(ctx: Context) : SQLiteOpenHelper(ctx, ctx.getString(R.string.sqlite), null, 8) {

    companion object {
        /**
         * Holds the one helper built by getInstance. Every caller that goes through getInstance
         * shares it and therefore shares its underlying database connection.
         */
        private var singleInstance: HandlerSQLite? = null

        /**
         * The lock lets only one thread at a time run the null check and construction, so
         * concurrent first calls cannot create two helpers. The application context is stored
         * instead of the caller's, so the long-lived singleton holds no reference to a short-lived
         * context.
         */
        @Synchronized
         fun getInstance(ctx: Context): HandlerSQLite {
            if (singleInstance == null) {
                singleInstance = HandlerSQLite(ctx.applicationContext)
            }
            return singleInstance!!
        }

         /**
          * These names are the tableName arguments the generic methods expect. onCreate and
          * onUpgrade also build their SQL from them.
          */
         const val VENDOR_TABLE: String = "vendor"
         const val CUSTOMER_TABLE: String = "customer"
         const val CASH_CUSTOMER_TABLE: String = "cash_customer"
         const val ROUTE_PLANNING_TABLE: String = "route_planning"
         const val ROUTE_TABLE: String = "route"
         const val WAREHOUSE_TABLE: String = "warehouse"
         const val PRICE_GROUP_TABLE: String = "price_group"
         const val PAYMENT_MODE_TABLE: String = "payment_mode"
         const val STOCK_ITEM_TABLE: String = "stock_item"
         const val PRODUCT_ITEM_TABLE: String = "product_item"
         const val PRICE_TABLE: String = "price"
         const val SITE_TABLE: String = "site"
         const val UOM_TABLE: String = "uom"
    }

    /**
     * Runs once, when the database file is first created, and again from onUpgrade after the
     * drops. IF NOT EXISTS lets it run over tables that are still present without failing. Most
     * tables use a text code as primary key. price, uom and vendor_special_price instead use an
     * INTEGER id primary key, which SQLite fills itself when an insert omits it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        try {
            // Vendor
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $VENDOR_TABLE ( code VARCHAR PRIMARY KEY, id INTEGER default 0, " +
                        "vendor_code VARCHAR default '', vendor_name VARCHAR default '', address VARCHAR default '', " +
                        "address_delivery VARCHAR default '', contact_person VARCHAR default '', telephone VARCHAR default '', " +
                        "mobile_phone VARCHAR default '', email VARCHAR default '', latitude VARCHAR default '', " +
                        "longitude VARCHAR default '', route_code VARCHAR default '', group_code VARCHAR default '', " +
                        "remark VARCHAR default '', status VARCHAR default '', " +
                        "created_date DATETIME default CURRENT_TIMESTAMP, " +
                        " modified_date DATETIME default CURRENT_TIMESTAMP );"
            )

            // Customer
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $CUSTOMER_TABLE ( code VARCHAR PRIMARY KEY, id INTEGER default 0, " +
                        "name VARCHAR default '', contact VARCHAR default '', address VARCHAR default '', " +
                        "contact_person VARCHAR default '', mobile_phone VARCHAR default '', email VARCHAR default '', " +
                        "price_group_code VARCHAR default '', customer_group_code VARCHAR default '', " +
                        "route_code VARCHAR default '', remark VARCHAR default '', location VARCHAR default '', " +
                        "created_date DATETIME default CURRENT_TIMESTAMP, " +
                        " modified_date DATETIME default CURRENT_TIMESTAMP );"
            )

            // Cash Customer
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $CASH_CUSTOMER_TABLE ( code VARCHAR PRIMARY KEY, id INTEGER default 0, " +
                        "name VARCHAR default '', contact VARCHAR default '', address VARCHAR default '', " +
                        "contact_person VARCHAR default '', mobile_phone VARCHAR default '', email VARCHAR default '', " +
                        "remark VARCHAR default '', created_date DATETIME default CURRENT_TIMESTAMP, " +
                        " modified_date DATETIME default CURRENT_TIMESTAMP );"
            )

            // Route Planning
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $ROUTE_PLANNING_TABLE ( customer_code VARCHAR PRIMARY KEY, customer_id INTEGER default 0, " +
                        "customer_name VARCHAR default '', morning VARCHAR default '', afternoon VARCHAR default '', " +
                        "created_date DATETIME default CURRENT_TIMESTAMP, " +
                        " modified_date DATETIME default CURRENT_TIMESTAMP );"
            )

            // Route
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $ROUTE_TABLE ( code VARCHAR PRIMARY KEY, name VARCHAR default '', " +
                        "created_date DATETIME default CURRENT_TIMESTAMP, " +
                        " modified_date DATETIME default CURRENT_TIMESTAMP );"
            )

            // Warehouse
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $WAREHOUSE_TABLE ( warehouse_code VARCHAR PRIMARY KEY, warehouse_name VARCHAR default '', " +
                        "created_date DATETIME default CURRENT_TIMESTAMP, " +
                        " modified_date DATETIME default CURRENT_TIMESTAMP );"
            )

            // Price Group
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $PRICE_GROUP_TABLE ( code VARCHAR PRIMARY KEY, name VARCHAR default '', " +
                        "created_date DATETIME default CURRENT_TIMESTAMP, " +
                        " modified_date DATETIME default CURRENT_TIMESTAMP );"
            )

            // Payment Mode
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $PAYMENT_MODE_TABLE ( code VARCHAR PRIMARY KEY, name VARCHAR default '', " +
                        "created_date DATETIME default CURRENT_TIMESTAMP, " +
                        " modified_date DATETIME default CURRENT_TIMESTAMP );"
            )

            // Stock Item
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $STOCK_ITEM_TABLE ( code VARCHAR PRIMARY KEY, id INTEGER default 0, " +
                        "name VARCHAR default '', base_uom_code VARCHAR default '', base_unit_price DOUBLE default 0.0, " +
                        "empty_stock_code VARCHAR default '', created_date DATETIME default CURRENT_TIMESTAMP, " +
                        " modified_date DATETIME default CURRENT_TIMESTAMP );"
            )

            // Product Item
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $PRODUCT_ITEM_TABLE ( code VARCHAR PRIMARY KEY, id INTEGER default 0, " +
                        "name VARCHAR default '', unit_price DOUBLE default 0.0, quantity DOUBLE default 0.0, " +
                        "amount DOUBLE default 0.00, created_date DATETIME default CURRENT_TIMESTAMP, " +
                        " modified_date DATETIME default CURRENT_TIMESTAMP );"
            )

            // Price
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $PRICE_TABLE ( id INTEGER PRIMARY KEY ASC, stock_item_code VARCHAR default '', " +
                        "group_code VARCHAR default '', unit_price DOUBLE default 0.0, " +
                        "created_date DATETIME default CURRENT_TIMESTAMP, " +
                        " modified_date DATETIME default CURRENT_TIMESTAMP );"
            )

            // Site
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $SITE_TABLE ( code VARCHAR PRIMARY KEY, id INTEGER default 0, " +
                        "customer_code VARCHAR default '', name VARCHAR default '', contact VARCHAR default '', " +
                        "address VARCHAR default '', created_date DATETIME default CURRENT_TIMESTAMP, " +
                        " modified_date DATETIME default CURRENT_TIMESTAMP );"
            )

            // Vendor Special Price
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS vendor_special_price ( id INTEGER PRIMARY KEY ASC, vendor_code VARCHAR default '', " +
                        "item_code VARCHAR default '', item_name VARCHAR default '', type VARCHAR default '', " +
                        "sp_type VARCHAR default '', price_type VARCHAR default '', category_code VARCHAR default '', " +
                        "value DOUBLE default 0.0, valid_from VARCHAR default '', valid_to VARCHAR default '', " +
                        "created_date DATETIME default CURRENT_TIMESTAMP, modified_date DATETIME default CURRENT_TIMESTAMP );"
            )

            // UOM
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $UOM_TABLE ( id INTEGER PRIMARY KEY ASC, code VARCHAR default '', " +
                        "stock_item_code VARCHAR default '', rate DOUBLE default 0.0, " +
                        "created_date DATETIME default CURRENT_TIMESTAMP, " +
                        " modified_date DATETIME default CURRENT_TIMESTAMP );"
            )

        } catch (e: Exception) {
            // All table statements share this one try block. An exception is printed rather than
            // rethrown, so opening the database still completes.
            e.printStackTrace()
        }
    }

    /**
     * Dropping then recreating discards the rows of each dropped table. Any old-to-new version
     * pair takes the same path, since neither version number is read.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $VENDOR_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $CUSTOMER_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $CASH_CUSTOMER_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $ROUTE_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $PRICE_GROUP_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $PAYMENT_MODE_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $STOCK_ITEM_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $WAREHOUSE_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $PRICE_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $SITE_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $UOM_TABLE")
        onCreate(db)
    }

    // Insert data
    fun insertData(dataValues: HashMap<String, String>, tableName: String): Int {
        // writableDatabase opens or creates the file on first use. This may trigger onCreate or
        // onUpgrade before the insert runs.
        val db = writableDatabase
        val contentValues = ContentValues()
        for ((k, v) in dataValues) {
            contentValues.put(k, v)
        }
        // These two puts come after the caller's values, so they replace any created_date or
        // modified_date the caller supplied.
        contentValues.put("created_date", getCurrentTimeStamp())
        contentValues.put("modified_date", getCurrentTimeStamp())
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails. The Long is
        // narrowed to Int here.
        return db.insert(tableName, null, contentValues).toInt()
    }

    // Get all data
    fun getAllData(tableName: String): ArrayList<HashMap<String, String>> {
        val db = writableDatabase
        // tableName is pasted into the SQL text rather than bound, so it must be an exact table
        // name.
        val cursor = db.rawQuery("select * from $tableName", null)
        val result = convertCursorToMapList(cursor)
        cursor.close()
        return result
    }

    // Get filtered data
    fun getData(whereCls: String, tableName: String): ArrayList<HashMap<String, String>> {
        val db = writableDatabase
        // whereCls is inserted verbatim after "where" with no bound arguments. Any literal values
        // must already be quoted inside it, e.g. "code = 'C01'".
        val cursor = db.rawQuery("select * from $tableName where $whereCls", null)
        val result = convertCursorToMapList(cursor)
        cursor.close()
        return result
    }

    // Get data with raw query
    fun getDataWithQuery(sqlQuery: String): ArrayList<HashMap<String, String>> {
        val db = writableDatabase
        // The whole statement comes from the caller and runs with no bound arguments. Its result
        // columns become the map keys of each row.
        val cursor = db.rawQuery(sqlQuery, null)
        val result = convertCursorToMapList(cursor)
        cursor.close()
        return result
    }

    // Update all data
    fun updateData(dataValues: HashMap<String, String>, tableName: String): Boolean {
        val db = writableDatabase
        val contentValues = ContentValues()
        for ((k, v) in dataValues) {
            contentValues.put(k, v)
        }
        contentValues.put("modified_date", getCurrentTimeStamp())
        // A null where clause updates every row in the table. true means at least one row changed,
        // so an empty table returns false.
        val result = db.update(tableName, contentValues, null, null)
        return result > 0
    }

    // Update filtered data
    fun updateData(dataValues: HashMap<String, String>, tableName: String, whereCls: String, args: Array<String>): Boolean {
        val db = writableDatabase
        val contentValues = ContentValues()
        for ((k, v) in dataValues) {
            contentValues.put(k, v)
        }
        contentValues.put("modified_date", getCurrentTimeStamp())
        // Each ? in whereCls is bound, in order, to the matching element of args. For example,
        // "code = ?" with ["C01"] touches only that row. The result is false when no row matches.
        val result = db.update(tableName, contentValues, whereCls, args)
        return result > 0
    }

    // Delete filtered data
    fun deleteData(tableName: String, whereCls: String, args: Array<String>): Boolean {
        val db = writableDatabase
        // delete returns the number of rows removed. true therefore means the clause matched at
        // least one row.
        val result = db.delete(tableName, whereCls, args)
        return result > 0
    }

    // Delete all data (all tables)
    fun deleteAll(): Boolean {
        val db = writableDatabase
        return try {
            // sqlite_master lists every table in the database file, so the loop below reaches
            // tables that are not named in the companion constants.
            val cursor = db.rawQuery("select name from sqlite_master where type = 'table'", null)
            val result = convertCursorToMapList(cursor)
            var allSuccess = true
            for (map in result) {
                val tableName = map["name"]
                // Each pass overwrites allSuccess with the latest table's result.
                allSuccess = deleteAll(tableName!!)
            }
            cursor.close()
            allSuccess
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun deleteAll(tableName: String): Boolean {
        val db = writableDatabase
        return try {
            // A DELETE with no WHERE removes every row but keeps the table and its schema. Any
            // failure is printed and reported as false.
            db.execSQL("delete from $tableName")
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    // Utils
    private fun getCurrentTimeStamp(): String {
        // Produces local time in the pattern year-month-day then 24-hour hours, minutes and
        // seconds. The pattern uses only digits, so the default locale changes nothing but the
        // digit glyphs.
        val sdfDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val cal = Calendar.getInstance()
        return sdfDate.format(cal.time)
    }

    /**
     * Builds one map per row, keyed by column name. A cursor with zero rows yields an empty list.
     * The cursor is left open, so each caller closes it after this returns.
     */
    private fun convertCursorToMapList(cursor: Cursor): ArrayList<HashMap<String, String>> {
        val cursorCount = cursor.count
        val cursorData = ArrayList<HashMap<String, String>>()
        // moveToPosition visits rows 0 to count-1 by index. For count 3 that is positions 0, 1 and
        // 2.
        for (i in 0 until cursorCount) {
            cursor.moveToPosition(i)
            val rowHashMap = HashMap<String, String>()
            // getString returns non-text columns as text, so a DOUBLE default of 0.0 arrives as
            // "0.0" and an INTEGER 0 as "0".
            for (j in 0 until cursor.columnCount) {
                // NULL columns are stored as the text "null"
                rowHashMap[cursor.getColumnName(j)] = if (cursor.isNull(j)) null.toString() else cursor.getString(j).toString()
            }
            cursorData.add(rowHashMap)
        }
        return cursorData
    }

    /**
     * Reads payment modes sorted by name in ascending order. Unlike the generic readers, it uses
     * readableDatabase and returns typed PaymentMode objects.
     */
    fun getAllPaymentModes(): List<PaymentMode> {
        val list = mutableListOf<PaymentMode>()
        val db = this.readableDatabase
        val cursor = db.rawQuery("SELECT * FROM $PAYMENT_MODE_TABLE ORDER BY name ASC", null)

        // moveToFirst is false for an empty result, which skips the loop and returns an empty
        // list.
        if (cursor.moveToFirst()) {
            do {
                val mode = PaymentMode()
                // getColumnIndexOrThrow throws IllegalArgumentException if the column is missing.
                // getString yields null for a NULL value instead of the text "null" used by
                // convertCursorToMapList.
                mode.code = cursor.getString(cursor.getColumnIndexOrThrow("code"))
                mode.name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                list.add(mode)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return list
    }
}
