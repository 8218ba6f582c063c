// Stand-in for the app's PHP backend: keeps the documents the app posts (in memory) and computes
// document listings, views, the dashboard and customer statements from them and the seed.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * One document type: number prefix, the party it is made for ("customer", "vendor" or "" for none),
 * the warehouse fields it carries, and the keys listing.php / view.php / its lines send back.
 */
class DocType(
    val label: String,
    val prefix: String,
    val party: String,
    val warehouses: List<String>,
    val listKeys: List<String>,
    val viewKeys: List<String>,
    val lineKeys: List<String>,
)

private val CUSTOMER_LIST = listOf("id", "document_no", "document_date", "customer_code", "customer_name")
private val ORDER_VIEW = listOf("id", "document_no", "document_date", "remark", "billing_mode", "total_quantity",
    "total_amount", "customer_code", "customer_name", "customer_address", "telephone", "mobile_phone",
    "site_code", "site_name", "site_address")
private val ORDER_LINE = listOf("stock_code", "stock_name", "quantity", "total_amount", "uom")
private val STOCK_VIEW = listOf("id", "document_no", "document_date", "reference_no", "remark", "total_quantity",
    "total_cost", "stock_posting", "vendor_code", "vendor_name", "vendor_address")
private val STOCK_LINE = listOf("stock_code", "stock_name", "unit_cost", "quantity", "total_cost", "uom")
private val STOCK_LIST = listOf("id", "document_no", "document_date", "vendor_code", "vendor_name")

private fun stockType(label: String, prefix: String, warehouses: List<String>) =
    DocType(label, prefix, "vendor", warehouses, STOCK_LIST + warehouses, STOCK_VIEW + warehouses, STOCK_LINE)

/** Keyed by the path segment the app posts to: document/<type>/<action>.php */
val DOC_TYPES = mapOf(
    "invoice" to DocType("Invoice", "INV", "customer", emptyList(), CUSTOMER_LIST,
        listOf("id", "document_no", "document_date", "reference_no", "remark", "total_quantity", "total_amount",
            "ar_posting", "customer_code", "customer_name", "customer_address", "price_group_code", "price_group_name"),
        listOf("stock_code", "stock_name", "unit_price", "quantity", "empty_stock_code", "empty_stock_name",
            "exchange_for_empty", "total_amount", "uom")),
    "cash_sales" to DocType("Cash sale", "CS", "customer", emptyList(), CUSTOMER_LIST,
        listOf("id", "document_no", "document_date", "reference_no", "remark", "total_quantity", "total_discount",
            "total_amount", "customer_code", "customer_name", "customer_address", "payment_mode"),
        listOf("stock_code", "stock_name", "unit_price", "quantity", "discount_percentage", "discount_amount",
            "total_discount", "total_amount", "uom")),
    "sales_order" to DocType("Sales order", "SO", "customer", emptyList(), CUSTOMER_LIST, ORDER_VIEW, ORDER_LINE),
    "return_order" to DocType("Return order", "RO", "customer", emptyList(), CUSTOMER_LIST, ORDER_VIEW, ORDER_LINE),
    "temp_receipt" to DocType("Temporary receipt", "TR", "", emptyList(),
        listOf("id", "document_no", "document_date", "received_from"),
        listOf("id", "document_no", "document_date", "received_from", "received_by", "remark", "pay_by", "cheque_no",
            "total_amount"),
        emptyList()),
    "stock_in" to stockType("Stock in", "STI", listOf("warehouse_code")),
    "stock_out" to stockType("Stock out", "STO", listOf("warehouse_code")),
    "stock_adj" to stockType("Stock adjustment", "ADJ", listOf("warehouse_code")),
    "stock_trf" to stockType("Stock transfer", "TRF", listOf("warehouse_code_from", "warehouse_code_to")),
)

private val NOT_STORED = setOf("user_name", "session_token", "id", "document_no")

class DocumentStore(private val seed: Seed) {
    private val docs = HashMap<String, MutableList<JsonObject>>()
    private val counters = HashMap<String, Int>()
    private var nextId = 1

    /** The kept documents of a type, in the order they were added (for tests). */
    @Synchronized fun all(type: String): MutableList<JsonObject> = docs.getOrPut(type) { mutableListOf() }

    @Synchronized fun handle(type: String, action: String, req: JsonObject, user: String): Reply {
        val t = DOC_TYPES.getValue(type)
        return when (action) {
            "listing" -> listing(type, t, req, user)
            "view" -> {
                val doc = find(type, req.s("id"), "") ?: return fail(404, "${t.label} ${req.s("id")} not found")
                ok(view(t, doc))
            }
            "add" -> {
                validate(type, t, req)?.let { return fail(400, it) }
                val n = (counters[type] ?: 0) + 1
                counters[type] = n
                val doc = obj("id" to (nextId++).toString(), "document_no" to "%s-%05d".format(t.prefix, n),
                    "owner" to user, "created_at" to LocalDateTime.now().format(STAMP))
                if (type == "invoice") doc.addProperty("ar_posting", "PENDING")
                if (t.party == "vendor") doc.addProperty("stock_posting", "PENDING")
                store(req, doc)
                all(type).add(doc)
                ok(obj("message" to "${t.label} ${doc.s("document_no")} saved",
                    "document_no" to doc.s("document_no"), "header_id" to doc.s("id")))
            }
            "edit" -> {
                val doc = find(type, req.s("id"), req.s("document_no"))
                    ?: return fail(404, "${t.label} ${req.s("document_no")} not found")
                if (doc.s("ar_posting") == "DONE" || doc.s("stock_posting") == "DONE")
                    return fail(409, "${t.label} ${doc.s("document_no")} is posted and cannot be changed")
                validate(type, t, req)?.let { return fail(400, it) }
                store(req, doc)
                doc.addProperty("modified_at", LocalDateTime.now().format(STAMP))
                ok(obj("message" to "${t.label} ${doc.s("document_no")} updated"))
            }
            else -> fail(404, "Unknown action $action")
        }
    }

    private fun find(type: String, id: String, number: String) =
        all(type).firstOrNull { (id.isNotEmpty() && it.s("id") == id) || (number.isNotEmpty() && it.s("document_no") == number) }

    /** Keeps the posted header fields as text and the posted lines as they came. */
    private fun store(req: JsonObject, doc: JsonObject) {
        for ((key, value) in req.entrySet()) {
            if (key in NOT_STORED) continue
            if (key == "stock_item") doc.add(key, value.deepCopy()) else doc.addProperty(key, req.s(key))
        }
        // The invoice screen sends no unit price: it is the product's seed price times the unit's rate.
        for (line in doc.list("stock_item")) {
            if (line.has("unit_price") && line.s("unit_price").isBlank()) {
                val p = seed.product(line.s("stock_code")) ?: continue
                line.addProperty("unit_price", money(num(p.s("price")) * rate(p, line.s("uom"))))
            }
        }
    }

    private fun rate(product: JsonObject, uom: String): Double =
        if (uom == "PC") 1.0 else num(product.list("uoms").firstOrNull { it.s("code") == uom }?.s("rate") ?: "1")

    /** Returns why the posted document cannot be kept, or null. */
    private fun validate(type: String, t: DocType, req: JsonObject): String? {
        val date = req.s("document_date")
        if (parseDate(date) == null) return "Document date '$date' is not yyyy-MM-dd"
        val party = if (t.party == "vendor") req.s("vendor_code") else req.s("customer_code")
        if (t.party == "customer" && seed.customer(party) == null && seed.cashCustomers.none { it.s("code") == party })
            return "Unknown customer '$party'"
        if (t.party == "vendor" && seed.vendors.none { it.s("code") == party }) return "Unknown vendor '$party'"
        for (key in t.warehouses) {
            if (seed.warehouses.none { it.s("code") == req.s(key) }) return "Unknown warehouse '${req.s(key)}'"
        }
        if (type == "stock_trf" && req.s("warehouse_code_from") == req.s("warehouse_code_to"))
            return "Transfer needs two different warehouses"
        if (type == "cash_sales" && seed.paymentModes.none { it.s("code") == req.s("payment_mode") })
            return "Unknown payment mode '${req.s("payment_mode")}'"
        if (type == "temp_receipt") {
            if (req.s("received_from").isBlank()) return "Received from is required"
            if (!isNumber(req.s("total_amount"))) return "Amount '${req.s("total_amount")}' is not a number"
            val payBy = req.s("pay_by")
            if (payBy.isNotEmpty() && seed.paymentModes.none { it.s("name") == payBy }) return "Unknown payment mode '$payBy'"
        }
        if (t.lineKeys.isEmpty()) return null
        val lines = req.get("stock_item")
        if (lines == null || !lines.isJsonArray) return "stock_item must be an array"
        for (e in lines.asJsonArray) {
            val line = if (e.isJsonObject) e.asJsonObject else return "stock_item entries must be objects"
            val p = seed.product(line.s("stock_code")) ?: return "Unknown stock item '${line.s("stock_code")}'"
            val uom = line.s("uom")
            if (uom != "PC" && p.list("uoms").none { it.s("code") == uom }) return "Unknown unit '$uom' for ${p.s("code")}"
            if (!isNumber(line.s("quantity"))) return "Quantity '${line.s("quantity")}' of ${p.s("code")} is not a number"
        }
        return null
    }

    private fun listing(type: String, t: DocType, req: JsonObject, user: String): Reply {
        val start = parseDate(req.s("start_date")) ?: return fail(400, "start_date must be yyyy-MM-dd")
        val end = parseDate(req.s("end_date")) ?: return fail(400, "end_date must be yyyy-MM-dd")
        val rows = all(type)
            .filter { it.s("owner") == user }
            .filter { d -> parseDate(d.s("document_date"))?.let { it in start..end } == true }
            .sortedWith(compareBy({ it.s("document_date") }, { it.s("id").toInt() }))
            .map { d -> JsonObject().apply { t.listKeys.forEach { addProperty(it, d.s(it)) } } }
        return ok(arr(rows))
    }

    private fun view(t: DocType, doc: JsonObject) = JsonObject().apply {
        t.viewKeys.forEach { addProperty(it, doc.s(it)) }
        if (t.lineKeys.isNotEmpty()) {
            add("stock_item", JsonArray().apply {
                for (line in doc.list("stock_item")) add(JsonObject().apply {
                    t.lineKeys.forEach { addProperty(it, line.s(it)) }
                    if ("empty_stock_name" in t.lineKeys) {
                        addProperty("empty_stock_name", seed.product(line.s("empty_stock_code"))?.s("name") ?: "")
                    }
                })
            })
        }
    }

    private fun amount(doc: JsonObject): Double = num(doc.s(if (doc.has("total_cost")) "total_cost" else "total_amount"))

    private fun mine(type: String, user: String) = all(type).filter { it.s("owner") == user }

    // ------------------------------------------------------------ dashboard.php

    /** Cards computed from the user's kept documents. */
    @Synchronized fun dashboard(user: String): JsonArray {
        val today = LocalDate.now()
        val days = (6 downTo 0).map { today.minusDays(it.toLong()) }
        val labels = days.map { it.format(DAY_LABEL) }
        fun byDay(type: String, value: (JsonObject) -> Double) = JsonObject().apply {
            days.forEachIndexed { i, day ->
                addProperty(labels[i], money(mine(type, user).filter { parseDate(it.s("document_date")) == day }.sumOf(value)))
            }
        }
        fun series(label: String, color: String, type: String, value: (JsonObject) -> Double) =
            obj("label" to label, "color" to color, "content" to byDay(type, value))

        val todays = { type: String -> mine(type, user).filter { parseDate(it.s("document_date")) == today } }
        val salesToday = todays("invoice").sumOf(::amount) + todays("cash_sales").sumOf(::amount)
        val quantity = { d: JsonObject -> num(d.s("total_quantity")) }

        val month = today.withDayOfMonth(1)
        val byCustomer = LinkedHashMap<String, Double>()
        for (type in listOf("invoice", "cash_sales")) {
            for (d in mine(type, user)) {
                val date = parseDate(d.s("document_date")) ?: continue
                if (date < month || date > today) continue
                byCustomer.merge(d.s("customer_name"), amount(d), Double::plus)
            }
        }
        val pie = byCustomer.entries.filter { it.value > 0 }.mapIndexed { i, (name, total) ->
            obj("label" to name, "color" to PALETTE[i % PALETTE.size], "content" to money(total))
        }

        return arr(listOf(
            obj("type" to "CARD", "title" to "Sales Today", "subtitle" to "Invoices and cash sales, ${today}",
                "data" to money(salesToday), "colors" to listOf("#1E88E5", "#26C6DA")),
            obj("type" to "CARD", "title" to "Sales Orders Today", "subtitle" to "Documents dated $today",
                "data" to todays("sales_order").size.toString(), "colors" to listOf("#43A047", "#9CCC65")),
            obj("type" to "BAR", "title" to "Sales - Last 7 Days", "x_axis" to labels, "data" to listOf(
                series("Invoice", "#1E88E5", "invoice", ::amount),
                series("Cash Sales", "#FB8C00", "cash_sales", ::amount),
                series("Sales Order", "#43A047", "sales_order", ::amount))),
            obj("type" to "LINE", "title" to "Quantity Moved - Last 7 Days", "x_axis" to labels, "data" to listOf(
                series("Stock In", "#8E24AA", "stock_in", quantity),
                series("Stock Out", "#E53935", "stock_out", quantity),
                series("Returns", "#6D4C41", "return_order", quantity))),
            obj("type" to "PIE", "title" to "Sales by Customer - This Month", "data" to pie),
        ))
    }

    // ------------------------------------------------------------ statement.php

    /**
     * Debits are the customer's invoices, credits its return orders and the temporary receipts
     * received from it (received_from = customer code or name); opening_balance also counts the
     * seed's opening balance. A debit is "Cleared" when the credits up to end_date cover it (first
     * in, first out), otherwise "Outstanding".
     */
    @Synchronized fun statement(req: JsonObject): Reply {
        val code = req.s("customer_code")
        val customer = seed.customer(code) ?: return fail(404, "Customer '$code' not found")
        val start = parseDate(req.s("start_date")) ?: return fail(400, "start_date must be yyyy-MM-dd")
        val end = parseDate(req.s("end_date")) ?: return fail(400, "end_date must be yyyy-MM-dd")

        class Entry(val date: LocalDate, val id: Int, val description: String, val number: String, val debit: Double, val credit: Double)
        val entries = ArrayList<Entry>()
        fun collect(type: String, description: String, debit: Boolean, match: (JsonObject) -> Boolean) {
            for (d in all(type).filter(match)) {
                val date = parseDate(d.s("document_date")) ?: continue
                val a = amount(d)
                entries += Entry(date, d.s("id").toInt(), description, d.s("document_no"), if (debit) a else 0.0, if (debit) 0.0 else a)
            }
        }
        collect("invoice", "Invoice", true) { it.s("customer_code") == code }
        collect("return_order", "Return Order", false) { it.s("customer_code") == code }
        collect("temp_receipt", "Receipt", false) {
            it.s("received_from").trim().let { from -> from.equals(code, true) || from.equals(customer.s("name"), true) }
        }
        entries.sortWith(compareBy({ it.date }, { it.id }))

        val seedOpening = num(customer.s("opening_balance"))
        var balance = seedOpening + entries.filter { it.date < start }.sumOf { it.debit - it.credit }
        val opening = balance
        val creditsToEnd = entries.filter { it.date <= end }.sumOf { it.credit }
        var cumulativeDebit = maxOf(seedOpening, 0.0)
        val rows = ArrayList<JsonObject>()
        for (e in entries.filter { it.date <= end }) {
            cumulativeDebit += e.debit
            if (e.date < start) continue
            balance += e.debit - e.credit
            val status = if (e.debit > 0 && cumulativeDebit > creditsToEnd + 0.005) "Outstanding" else "Cleared"
            rows += obj("date" to e.date.toString(), "description" to e.description, "document_no" to e.number,
                "status" to status, "debit" to money(e.debit), "credit" to money(e.credit), "balance" to money(balance))
        }
        return ok(obj("opening_balance" to money(opening), "statement" to rows))
    }

    private companion object {
        val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val DAY_LABEL: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM")
        val PALETTE = listOf("#1E88E5", "#FB8C00", "#43A047", "#8E24AA", "#E53935", "#00ACC1", "#6D4C41", "#FDD835")

        fun parseDate(text: String): LocalDate? = try {
            LocalDate.parse(text.trim())
        } catch (e: Exception) {
            null
        }
    }
}
