// Stand-in for the app's PHP backend: a small in-memory HTTP server (JDK HttpServer + Gson) that
// answers the endpoints the app posts to under /api/, and serves the update apk under /apk/.
// Every reply is computed from seed.json and from what the app sent and saved.
package backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.LocalDate
import java.util.concurrent.CountDownLatch
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

const val DEFAULT_PORT = 8765

/** System property that overrides the seed file; otherwise [DEFAULT_SEED], relative to the working directory. */
const val SEED_PROPERTY = "backend.seed"
const val DEFAULT_SEED = "stubs/backend/seed.json"

class Reply(val code: Int, val body: JsonObject)

class Backend(seedPath: String = System.getProperty(SEED_PROPERTY) ?: DEFAULT_SEED) {
    val seed = Seed(File(seedPath).let {
        require(it.isFile) { "Seed file not found: ${it.absolutePath} (set -D$SEED_PROPERTY=...)" }
        JsonParser.parseString(it.readText()).asJsonObject
    })
    val documents = DocumentStore(seed)

    private val tokens = HashMap<String, String>()        // user_name -> current token
    private val ended = HashMap<String, String>()         // ended token -> reason shown to the app
    private val appVersions = HashMap<String, String>()   // user_name -> version last reported
    private val random = SecureRandom()
    private var server: HttpServer? = null

    fun start(port: Int = DEFAULT_PORT): Backend {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/api/") { ex -> ex.use { api(it) } }
        s.createContext("/apk/") { ex -> ex.use { apk(it) } }
        s.createContext("/prack/v2/media/soa_pdf/") { ex -> ex.use { statementPdf(it) } }
        s.executor = java.util.concurrent.Executors.newCachedThreadPool()
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Ends every session; the next call of any user gets session {status:"NO"}. */
    @Synchronized fun expireSessions() = tokens.keys.toList().forEach { expire(it) }

    /** Ends the session of one user. */
    @Synchronized fun expire(user: String) {
        tokens.remove(user)?.let { ended[it] = "Your session has expired. Please log in again." }
    }

    /** The app version a user last reported through update_app_version.php. */
    @Synchronized fun reportedVersion(user: String): String? = appVersions[user]

    // ---------------------------------------------------------------- HTTP

    private fun api(ex: HttpExchange) {
        val endpoint = ex.requestURI.path.removePrefix("/api/")
        val reply = if (ex.requestMethod != "POST") fail(405, "Use POST")
        else {
            val body = try {
                JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject
            } catch (e: Exception) {
                null
            }
            if (body == null) fail(400, "Body must be a JSON object")
            else try {
                synchronized(this) { route(endpoint, body) }
            } catch (e: Exception) {
                e.printStackTrace()
                fail(500, "Server error: $e")
            }
        }
        val bytes = GSON.toJson(reply.body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** GET/HEAD apk/<name>_v<version>.apk: a generated placeholder when version is the seed's latest. */
    private fun apk(ex: HttpExchange) {
        val version = Regex("[^/]+_v([^/]+)\\.apk").matchEntire(ex.requestURI.path.removePrefix("/apk/"))?.groupValues?.get(1)
        if (ex.requestMethod !in listOf("GET", "HEAD") || version != seed.latestVersion) {
            ex.sendResponseHeaders(404, -1)
            return
        }
        ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
        if (ex.requestMethod == "HEAD") {
            ex.sendResponseHeaders(200, -1)
            return
        }
        val bytes = placeholderApk(version)
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** GET soa_pdf/<customer id>/consignment-report-<start>-to-<end>.pdf: a one-page PDF naming the customer and range. */
    private fun statementPdf(ex: HttpExchange) {
        val m = Regex("([^/]+)/consignment-report-(\\d{4}-\\d{2}-\\d{2})-to-(\\d{4}-\\d{2}-\\d{2})\\.pdf")
            .matchEntire(ex.requestURI.path.removePrefix("/prack/v2/media/soa_pdf/"))
        val customer = m?.let { r -> seed.customers.firstOrNull { it.s("id") == r.groupValues[1] } }
        if (m == null || customer == null) {
            ex.sendResponseHeaders(404, -1)
            return
        }
        val text = "Statement ${customer.s("code")} ${m.groupValues[2]} to ${m.groupValues[3]}".replace(Regex("[()\\\\]"), "")
        val stream = "BT /F1 12 Tf 50 750 Td ($text) Tj ET"
        val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${stream.length} >>\nstream\n$stream\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
        val pdf = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = pdf.length
        pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { pdf.append("%010d 00000 n \n".format(it)) }
        pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        val bytes = pdf.toString().toByteArray(Charsets.US_ASCII)
        ex.responseHeaders.add("Content-Type", "application/pdf")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /**
     * Unlike a real Android package, this archive holds only version.txt, with no
     * AndroidManifest.xml, code or signature, so it can stand in for a download but Android's
     * package installer would refuse to install it.
     */
    private fun placeholderApk(version: String): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("version.txt"))
            zip.write("placeholder update package, version $version\n".toByteArray())
            zip.closeEntry()
        }
        return out.toByteArray()
    }

    // ---------------------------------------------------------------- routing

    private val handlers: Map<String, (JsonObject, String) -> Reply> = mapOf(
        "session.php" to { _, _ -> Reply(200, obj("session" to sessionOk())) },
        "company_profile.php" to { _, _ -> ok(pick(seed.company, "company_name", "address")) },
        "payment_mode.php" to { _, _ -> paymentModes() },
        "dashboard.php" to { _, user -> ok(documents.dashboard(user)) },
        "check_app_version.php" to { req, _ -> checkVersion(req) },
        "update_app_version.php" to { req, user -> updateVersion(req, user) },
        "customer_list.php" to { _, _ -> ok(customerList()) },
        "cash_customer_list.php" to { _, _ ->
            ok(arr(seed.cashCustomers.map {
                pick(it, "id", "code", "name", "address", "telephone", "contact_person", "mobile_phone", "email", "remark")
            }))
        },
        "stock_list.php" to { req, _ -> stockList(req) },
        "vendor_list.php" to { _, _ -> ok(vendorList()) },
        "warehouse_list.php" to { _, _ ->
            ok(arr(seed.warehouses.map {
                pick(it, "code", "name", "address").apply {
                    addProperty("warehouse_code", it.s("code"))
                    addProperty("warehouse_name", it.s("name"))
                }
            }))
        },
        "route_list.php" to { _, _ -> ok(arr(seed.routes.map { pick(it, "code", "name") })) },
        "price_group_list.php" to { _, _ -> ok(arr(seed.priceGroups.map { pick(it, "code", "name") })) },
        "route_planning.php" to { _, user -> ok(routePlanning(user)) },
        "statement.php" to { req, _ -> documents.statement(req) },
        "master/customer/view.php" to { req, _ -> customerView(seed.customers, req) },
        "master/cash_customer/view.php" to { req, _ -> customerView(seed.cashCustomers, req) },
    )

    private fun route(endpoint: String, req: JsonObject): Reply {
        if (endpoint == "login.php") return login(req)
        val doc = Regex("document/([a-z_]+)/(listing|view|add|edit)\\.php").matchEntire(endpoint)
        val known = endpoint in handlers || (doc != null && doc.groupValues[1] in DOC_TYPES)
        if (!known) return fail(404, "Unknown endpoint $endpoint")
        val user = req.s("user_name").trim()
        val token = req.s("session_token")
        if (token.isEmpty() || tokens[user] != token) {
            val message = ended[token] ?: "Invalid session. Please log in again."
            return Reply(200, obj("session" to obj("status" to "NO", "message" to message)))
        }
        return if (doc != null) documents.handle(doc.groupValues[1], doc.groupValues[2], req, user)
        else handlers.getValue(endpoint)(req, user)
    }

    // ---------------------------------------------------------------- endpoints

    private fun login(req: JsonObject): Reply {
        val name = req.s("user_name").trim()
        val user = seed.users.firstOrNull { it.s("user_name") == name }
        if (user == null || !user.s("password_md5").equals(req.s("password").trim(), ignoreCase = true)) {
            // A refused login is an answer of its own: response status NO with the reason.
            return Reply(200, obj(
                "session" to sessionOk(),
                "response" to obj("status" to "NO", "message" to "Invalid user name or password", "full_name" to ""),
            ))
        }
        val token = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens.put(name, token)?.let { ended[it] = "You have logged in on another device. Please log in again." }
        return Reply(200, obj(
            "session" to sessionOk(),
            "response" to obj(
                "status" to "YES", "message" to "Welcome,", "full_name" to user.s("name"),
                "session_token" to token, "user_id" to user.s("id"), "user_name" to name,
            ),
        ))
    }

    private fun paymentModes(): Reply {
        val modes = seed.paymentModes
        return ok(obj(
            "status" to if (modes.isEmpty()) "EMPTY" else "SUCCESS",
            "message" to "${modes.size} payment mode(s)",
            "data" to arr(modes.map { obj("payment_code" to it.s("code"), "payment_name" to it.s("name")) }),
        ))
    }

    private fun checkVersion(req: JsonObject): Reply {
        val current = req.s("curr_version_no")
        val latest = seed.latestVersion
        val status = if (compareVersions(current, latest) >= 0)
            obj("status" to "YES", "message" to "You are using the latest version ($current)")
        else obj("status" to "NO", "message" to "Version $latest is available", "new_app_version" to latest)
        return Reply(200, obj("session" to sessionOk(), "status" to status))
    }

    private fun updateVersion(req: JsonObject, user: String): Reply {
        val version = req.s("curr_version_no")
        appVersions[user] = version
        return Reply(200, obj("session" to sessionOk(), "status" to obj("status" to "YES", "message" to "Version $version recorded")))
    }

    private fun customerList() = arr(seed.customers.map { c ->
        pick(c, "id", "code", "name", "address", "telephone", "contact_person", "mobile_phone", "email", "group_code", "remark").apply {
            add("sites", arr(c.list("sites").map { pick(it, "id", "code", "name", "address") }))
        }
    })

    private fun customerView(list: List<JsonObject>, req: JsonObject): Reply {
        val c = list.firstOrNull { it.s("id") == req.s("id") } ?: return fail(404, "Customer ${req.s("id")} not found")
        return ok(pick(c, "id", "address", "contact_person", "telephone", "mobile_phone", "email", "remark").apply {
            addProperty("customer_code", c.s("code"))
            addProperty("customer_name", c.s("name"))
        })
    }

    private fun stockList(req: JsonObject): Reply {
        val index = req.s("batch_index").toIntOrNull() ?: 0
        val size = req.s("batch_size").toIntOrNull()?.takeIf { it > 0 } ?: 10
        val all = seed.products
        val batch = all.drop(index * size).take(size).map { p ->
            pick(p, "id", "code", "name", "base_uom").apply {
                addProperty("base_unit_price", "%.2f".format(p.s("price").toDouble()))
                add("uoms", arr(p.list("uoms").map { pick(it, "code", "rate") }))
            }
        }
        return Reply(200, obj("session" to sessionOk(), "total_stock_count" to all.size, "response" to arr(batch)))
    }

    private fun vendorList(): JsonArray {
        val today = LocalDate.now().toString()
        return arr(seed.vendors.map { v ->
            pick(v, "id", "code", "name", "address", "contact_person", "telephone", "mobile_phone", "email",
                "latitude", "longitude", "remark").apply {
                val valid = v.list("specials").filter { it.s("valid_from") <= today && today <= it.s("valid_to") }
                add("valid_specials", arr(valid.map { sp ->
                    pick(sp, "item_code", "item_name", "type", "sp_type", "price_type", "category_code", "valid_from", "valid_to")
                        .apply { addProperty("value", num(sp.s("value"))) }
                }))
            }
        })
    }

    private fun routePlanning(user: String) = arr(seed.routePlans.filter { it.s("user_name") == user }.mapNotNull { plan ->
        val c = seed.customer(plan.s("customer_code")) ?: return@mapNotNull null
        val days = plan.strings("morning").map { "${it}_morning" } + plan.strings("afternoon").map { "${it}_afternoon" }
        obj("customer_id" to c.s("id"), "customer_code" to c.s("code"), "customer_name" to c.s("name"), "days" to days)
    })

    private fun JsonObject.strings(key: String): List<String> =
        if (has(key) && get(key).isJsonArray) getAsJsonArray(key).map { it.asString } else emptyList()
}

/** Read-only view of seed.json. */
class Seed(val json: JsonObject) {
    private fun objects(key: String) = json.getAsJsonArray(key)?.map { it.asJsonObject } ?: emptyList()
    val users = objects("users")
    val company: JsonObject = json.getAsJsonObject("company")
    val customers = objects("customers")
    val cashCustomers = objects("cash_customers")
    val products = objects("products")
    val vendors = objects("vendors")
    val warehouses = objects("warehouses")
    val routes = objects("routes")
    val routePlans = objects("route_plans")
    val priceGroups = objects("price_groups")
    val paymentModes = objects("payment_modes")
    val latestVersion: String = json.get("latest_app_version").asString

    fun customer(code: String) = customers.firstOrNull { it.s("code") == code }
    fun product(code: String) = products.firstOrNull { it.s("code") == code }
}

// ---------------------------------------------------------------- JSON helpers

val GSON = GsonBuilder().disableHtmlEscaping().serializeNulls().create()

/** A field as text ("" when absent or null), the way the app's getString reads it. */
fun JsonObject.s(key: String): String {
    val e = get(key) ?: return ""
    return when {
        e.isJsonNull -> ""
        e.isJsonPrimitive -> e.asString
        else -> e.toString()
    }
}

/** Array of objects under [key], empty when absent. */
fun JsonObject.list(key: String): List<JsonObject> =
    if (has(key) && get(key).isJsonArray) getAsJsonArray(key).filter { it.isJsonObject }.map { it.asJsonObject } else emptyList()

fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> arr(v)
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply { pairs.forEach { (k, v) -> add(k, toJson(v)) } }

fun arr(items: List<*>) = JsonArray().apply { items.forEach { add(toJson(it)) } }

/** Copies [keys] from [src] as strings ("" when absent). */
fun pick(src: JsonObject, vararg keys: String) = JsonObject().apply { keys.forEach { addProperty(it, src.s(it)) } }

/** Numeric text as the app sends it ("3.0", "12.50", maybe "12,50"); 0 when not a number. */
fun num(text: String): Double = text.trim().let { it.toDoubleOrNull() ?: it.replace(',', '.').toDoubleOrNull() } ?: 0.0

fun isNumber(text: String) = text.trim().let { it.toDoubleOrNull() ?: it.replace(',', '.').toDoubleOrNull() } != null

fun money(v: Double) = String.format(java.util.Locale.US, "%.2f", v)

fun sessionOk() = obj("status" to "YES")

fun ok(response: Any) = Reply(200, obj("session" to sessionOk(), "response" to response))

/** Refusals use a non-200 code: the app then reports an error instead of reading a partial body. */
fun fail(code: Int, message: String) = Reply(code, obj("response" to obj("message" to message)))

fun compareVersions(a: String, b: String): Int {
    val x = a.split('.').map { it.trim().toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.trim().toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return 0
}

fun main() {
    val port = System.getProperty("backend.port")?.toIntOrNull() ?: DEFAULT_PORT
    val backend = Backend().start(port)
    Runtime.getRuntime().addShutdownHook(Thread { backend.stop() })
    println("Backend stand-in listening on http://127.0.0.1:$port/api/ (Ctrl-C to stop)")
    CountDownLatch(1).await()
}
