/*
 * Stand-in for the owner portal's mobile API server, which can't be had here. It serves, over
 * HTTPS on 127.0.0.1:443, exactly the calls that MobileApiClient makes, from the owners, units,
 * invoices and receipts in stubs/api-data.json. The DOKU checkout is not rebuilt: a payment stays
 * pending and nothing is ever marked paid.
 */
package com.evnevia.urusstrata.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class MobileApiStub(private val dataFile: File, keyStoreFile: File, storePassword: String) {
    private class Failure(val status: Int, message: String) : Exception(message)

    /** The data file as loaded, changed in place by calls such as a test's own edits. */
    var owners = JSONArray()
        private set

    /** Issued access tokens and the owner each one belongs to. */
    val sessions = mutableMapOf<String, JSONObject>()
    private val expiries = mutableMapOf<String, Instant>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val keyStore = KeyStore.getInstance("PKCS12")
        keyStoreFile.inputStream().use { keyStore.load(it, storePassword.toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, storePassword.toCharArray())
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/api/mobile/v1/") { exchange -> synchronized(this) { handle(exchange) } }
        reset()
    }

    fun start() = server.start()

    /** Reloads the data file and forgets every session. */
    @Synchronized
    fun reset() {
        owners = JSONObject(dataFile.readText()).getJSONArray("owners")
        sessions.clear()
        expiries.clear()
    }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            200 to route(exchange.requestMethod, exchange.requestURI.path.removePrefix("/api/mobile/v1/"), exchange)
        } catch (failure: Failure) {
            failure.status to JSONObject().put("message", failure.message)
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, exchange: HttpExchange): JSONObject {
        if (method == "POST" && path == "auth/login") return login(readBody(exchange))
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
        val owner = sessions[token]?.takeIf { expiries.getValue(token).isAfter(Instant.now()) }
            ?: throw Failure(401, "Sesi tidak sah atau telah tamat.")
        when ("$method $path") {
            "GET auth/me" -> return JSONObject().put("user", user(owner))
            "POST auth/logout" -> {
                sessions.remove(token)
                return JSONObject()
            }
        }
        if (!owner.getBoolean("verified")) throw Failure(403, "Identiti pemilik belum disahkan.")
        val units = owner.getJSONArray("units").objects()
        return when ("$method $path") {
            "GET properties" -> data("properties", units.map { unit ->
                JSONObject().put("database_code", unit.getString("database_code")).put(
                    "unit",
                    JSONObject().put("unit_no", unit.getString("unit_no")).put("description", unit.opt("description"))
                        .put("unit_type_description", unit.opt("unit_type_description"))
                        .put("phase_description", unit.opt("phase_description")).put("area", unit.opt("area"))
                        .put("owner", JSONObject().put("display_name", owner.getString("name"))),
                )
            })
            "GET ledger" -> data("accounts", units.map(::ledger))
            "GET invoices" -> data("accounts", units.map { account(it).put("invoices", it.getJSONArray("invoices")) })
            "GET receipts" -> data("accounts", units.map { account(it).put("receipts", it.getJSONArray("receipts")) })
            "GET payments/options" -> data("accounts", units.map { unit ->
                account(unit).put("outstanding_amount", ledger(unit).getString("ending_balance"))
                    .put("payment_enabled", unit.getBoolean("payment_enabled")).put("payment_target", unit.opt("payment_target"))
                    .put("minimum_amount", unit.getString("minimum_amount")).put("maximum_amount", unit.getString("maximum_amount"))
            })
            "POST payments" -> pay(units, readBody(exchange))
            else -> throw Failure(404, "Laluan tidak dikenali.")
        }
    }

    private fun login(body: JSONObject): JSONObject {
        val email = body.optString("email")
        val owner = owners.objects()
            .find { it.getString("email").equals(email, ignoreCase = true) && it.getString("password") == body.optString("password") }
            ?: throw Failure(401, "E-mel atau kata laluan tidak sah.")
        val token = ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val expiresAt = Instant.now().plus(30, ChronoUnit.DAYS)
        sessions[token] = owner
        expiries[token] = expiresAt
        return JSONObject().put("access_token", token).put("expires_at", expiresAt.toString()).put("user", user(owner))
    }

    private fun pay(units: List<JSONObject>, body: JSONObject): JSONObject {
        val unit = units.find { it.getBoolean("payment_enabled") && it.optString("payment_target") == body.optString("payment_target") }
            ?: throw Failure(422, "Unit ini tidak menerima bayaran.")
        val minimum = BigDecimal(unit.getString("minimum_amount"))
        val maximum = BigDecimal(unit.getString("maximum_amount"))
        val amount = body.optString("amount").toBigDecimalOrNull()
        if (amount == null || amount < minimum || amount > maximum) {
            throw Failure(422, "Amaun mesti antara ${money(minimum)} dan ${money(maximum)}.")
        }
        val paymentId = "PAY-" + UUID.randomUUID()
        return JSONObject().put(
            "data",
            JSONObject().put("payment_id", paymentId).put("payment_status", "pending")
                .put("checkout_url", "https://checkout.owner-portal.example/pay/$paymentId").put("idempotent_replay", false),
        )
    }

    /** Invoices are charges and receipts payments, taken in date order with a running balance. */
    private fun ledger(unit: JSONObject): JSONObject {
        val invoices = unit.getJSONArray("invoices").objects()
        val receipts = unit.getJSONArray("receipts").objects()
        val lines = invoices.map { Triple(it.getString("invoice_date"), it, BigDecimal(it.getString("total_amount"))) } +
            receipts.map { Triple(it.getString("receipt_date"), it, BigDecimal(it.getString("payment_amount")).negate()) }
        var balance = BigDecimal.ZERO
        val events = lines.sortedBy { it.first }.map { (date, item, change) ->
            balance += change
            val charge = change.signum() > 0
            JSONObject().put("event_date", date).put("source_type", if (charge) "invoice" else "receipt")
                .put("document_reference", item.optString(if (charge) "invoice_reference" else "receipt_reference"))
                .put("description", item.optString("description"))
                .put("charge_amount", money(change.max(BigDecimal.ZERO))).put("payment_amount", money(change.negate().max(BigDecimal.ZERO)))
                .put("running_balance", money(balance))
        }
        return account(unit).put("total_charges", money(lines.sumOf { it.third.max(BigDecimal.ZERO) }))
            .put("total_payments", money(lines.sumOf { it.third.negate().max(BigDecimal.ZERO) }))
            .put("ending_balance", money(balance)).put("events", JSONArray(events))
    }

    private fun account(unit: JSONObject) =
        JSONObject().put("database_code", unit.getString("database_code")).put("unit_no", unit.getString("unit_no"))

    private fun user(owner: JSONObject) =
        JSONObject().put("id", owner.getString("id")).put("name", owner.getString("name")).put("email", owner.getString("email"))

    private fun data(key: String, items: List<JSONObject>) = JSONObject().put("data", JSONObject().put(key, JSONArray(items)))

    private fun money(value: BigDecimal) = value.setScale(2).toPlainString()

    private fun readBody(exchange: HttpExchange) = JSONObject(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" })
}

private fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }
