/*
 * Talks to a JSON HTTP API for an owner's session, properties, ledger, invoices, receipts and
 * payments. Each public call is a suspend function that moves to Dispatchers.IO, sends one request
 * through the private request helper, and maps the reply's JSON into this package's data classes.
 * Every call except login takes a token string that is sent as a bearer header, and the client
 * keeps no state besides the base URL. Non-2xx replies surface as ApiException. Keys read with
 * get* are required and throw if absent, while optional fields fall back to empty text, "0.00",
 * false or null.
 */
package com.evnevia.urusstrata.data

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only baseUrl is kept; each call opens and closes its own connection, so nothing carries over
 * between calls.
 */
class MobileApiClient(private val baseUrl: String) {
    init {
        require(baseUrl.startsWith("https://")) { "Mobile API must use HTTPS." }
    }

    /**
     * The email is trimmed but the password is sent as typed. getString and getJSONObject make
     * access_token, expires_at and user required, so a 2xx reply missing any of them throws
     * JSONException.
     */
    suspend fun login(email: String, password: String): LoginResult = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("email", email.trim())
            .put("password", password)
            .put("device_name", "Urus Strata Android")
        val json = request("POST", "auth/login", null, body)
        LoginResult(
            accessToken = json.getString("access_token"),
            expiresAt = json.getString("expires_at"),
            user = parseUser(json.getJSONObject("user"))
        )
    }


    suspend fun me(token: String): OwnerUser = withContext(Dispatchers.IO) {
        parseUser(request("GET", "auth/me", token).getJSONObject("user"))
    }

    suspend fun logout(token: String) = withContext(Dispatchers.IO) {
        request("POST", "auth/logout", token)
        // The explicit Unit makes the withContext block return Unit, and the response JSONObject
        // is discarded.
        Unit
    }

    suspend fun properties(token: String): List<PropertyItem> =
        withContext(Dispatchers.IO) {
            // data.properties must exist or JSONException is thrown; each entry needs a unit
            // object, while owner is optional.
            val units = request("GET", "properties", token)
                .getJSONObject("data")
                .getJSONArray("properties")
            buildList {
                for (index in 0 until units.length()) {
                    val item = units.getJSONObject(index)
                    val unit = item.getJSONObject("unit")
                    // A missing owner leaves ownerName null instead of failing the whole list.
                    val owner = unit.optJSONObject("owner")
                    // Code and unit number fall back to empty text, while the descriptive fields
                    // use optNullableString, so absent or blank values become null.
                    add(
                        PropertyItem(
                            databaseCode = item.optString("database_code"),
                            unitNo = unit.optString("unit_no"),
                            description = unit.optNullableString("description"),
                            unitTypeDescription = unit.optNullableString("unit_type_description"),
                            phaseDescription = unit.optNullableString("phase_description"),
                            area = unit.optNullableString("area"),
                            ownerName = owner?.optNullableString("display_name")
                        )
                    )
                }
            }
        }

    suspend fun ledger(token: String): List<LedgerAccount> =
        withContext(Dispatchers.IO) {
            // The reply nests one object per account, each with its own events array, and the
            // result keeps that two-level shape.
            val accounts = request("GET", "ledger", token)
                .getJSONObject("data")
                .getJSONArray("accounts")

            buildList {
                for (accountIndex in 0 until accounts.length()) {
                    val account = accounts.getJSONObject(accountIndex)
                    // An account without an events array gets an empty event list rather than an
                    // error.
                    val events = account.optJSONArray("events") ?: JSONArray()
                    val lines = buildList {
                        for (eventIndex in 0 until events.length()) {
                            val event = events.getJSONObject(eventIndex)
                            // Amounts stay as server text, and any missing value becomes "0.00";
                            // an event with only a charge therefore shows a payment of "0.00".
                            add(
                                LedgerEvent(
                                    date = event.optString("event_date"),
                                    type = event.optString("source_type"),
                                    reference = event.optString("document_reference"),
                                    description = event.optString("description"),
                                    chargeAmount = event.optString("charge_amount", "0.00"),
                                    paymentAmount = event.optString("payment_amount", "0.00"),
                                    runningBalance = event.optString("running_balance", "0.00")
                                )
                            )
                        }
                    }
                    // Account totals use the same "0.00" fallback, and events keep the server's
                    // array order.
                    add(
                        LedgerAccount(
                            databaseCode = account.optString("database_code"),
                            unitNo = account.optString("unit_no"),
                            totalCharges = account.optString("total_charges", "0.00"),
                            totalPayments = account.optString("total_payments", "0.00"),
                            endingBalance = account.optString("ending_balance", "0.00"),
                            events = lines
                        )
                    )
                }
            }
        }

    suspend fun invoices(token: String): List<InvoiceItem> =
        withContext(Dispatchers.IO) {
            val accounts = request("GET", "invoices", token)
                .getJSONObject("data")
                .getJSONArray("accounts")
            // Unlike ledger, invoices are flattened into one list, with each invoice copying its
            // account's database_code and unit_no. For example, two accounts with 3 and 0 invoices
            // give 3 items, all carrying the first account's code and unit.
            buildList {
                for (a in 0 until accounts.length()) {
                    val account = accounts.getJSONObject(a)
                    val code = account.optString("database_code")
                    val unit = account.optString("unit_no")
                    // A missing invoices array counts as none, so that account adds nothing.
                    val rows = account.optJSONArray("invoices") ?: JSONArray()
                    for (i in 0 until rows.length()) {
                        val item = rows.getJSONObject(i)
                        // due_date is the only nullable field here: a missing or blank value gives
                        // null, while the other text fields give empty strings.
                        add(InvoiceItem(
                            databaseCode = code,
                            unitNo = unit,
                            reference = item.optString("invoice_reference"),
                            invoiceDate = item.optString("invoice_date"),
                            dueDate = item.optNullableString("due_date"),
                            description = item.optString("description"),
                            totalAmount = item.optString("total_amount", "0.00")
                        ))
                    }
                }
            }
        }

    suspend fun receipts(token: String): List<ReceiptItem> =
        withContext(Dispatchers.IO) {
            val accounts = request("GET", "receipts", token)
                .getJSONObject("data")
                .getJSONArray("accounts")
            // The list is flattened the same way as invoices, using receipt fields; a missing
            // payment_amount reads as "0.00".
            buildList {
                for (a in 0 until accounts.length()) {
                    val account = accounts.getJSONObject(a)
                    val code = account.optString("database_code")
                    val unit = account.optString("unit_no")
                    val rows = account.optJSONArray("receipts") ?: JSONArray()
                    for (i in 0 until rows.length()) {
                        val item = rows.getJSONObject(i)
                        add(ReceiptItem(
                            databaseCode = code,
                            unitNo = unit,
                            reference = item.optString("receipt_reference"),
                            receiptDate = item.optString("receipt_date"),
                            description = item.optString("description"),
                            paymentAmount = item.optString("payment_amount", "0.00")
                        ))
                    }
                }
            }
        }

    suspend fun payAccounts(token: String): List<PaymentAccount> =
        withContext(Dispatchers.IO) {
            val accounts = request("GET", "payments/options", token)
                .getJSONObject("data")
                .getJSONArray("accounts")
            buildList {
                for (i in 0 until accounts.length()) {
                    val item = accounts.getJSONObject(i)
                    // A missing payment_enabled reads as false, and payment_target stays null when
                    // it is missing or blank.
                    add(PaymentAccount(
                        databaseCode = item.optString("database_code"),
                        unitNo = item.optString("unit_no"),
                        outstandingAmount = item.optString("outstanding_amount", "0.00"),
                        paymentEnabled = item.optBoolean("payment_enabled", false),
                        minimumAmount = item.optString("minimum_amount", "0.00"),
                        maximumAmount = item.optString("maximum_amount", "0.00"),
                        paymentTarget = item.optNullableString("payment_target")
                    ))
                }
            }
        }

    /**
     * Sends the chosen target and the trimmed amount text; the amount is not checked as a number
     * here.
     */
    suspend fun initiatePayment(token: String, paymentTarget: String, amount: String): PaymentResult =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("payment_target", paymentTarget)
                .put("amount", amount.trim())
            // The reply must hold a data object. A missing or blank checkout_url parses as a URI
            // with no scheme and fails the check below.
            val data = request("POST", "payments", token, body).getJSONObject("data")
            val checkoutUrl = data.optString("checkout_url")
            // runCatching turns a malformed URL into null, so it takes the same rejection path.
            val uri = runCatching { URI(checkoutUrl) }.getOrNull()
            // Only accept a plain HTTPS checkout link with a host and no user info or fragment
            if (uri == null || uri.scheme?.lowercase(Locale.ROOT) != "https" || uri.host.isNullOrBlank() || uri.userInfo != null || uri.fragment != null) {
                // A checkout link that fails the check is reported as ApiException with status 502
                // and a fixed message, even though the HTTP exchange itself returned 2xx.
                throw ApiException(502, "Checkout pembayaran tidak sah.")
            }
            // The original checkout string is returned rather than the parsed URI, and
            // idempotent_replay defaults to false when absent.
            PaymentResult(
                paymentId = data.optString("payment_id"),
                paymentStatus = data.optString("payment_status"),
                checkoutUrl = checkoutUrl,
                idempotentReplay = data.optBoolean("idempotent_replay", false)
            )
        }

    /**
     * Missing user fields become empty strings rather than errors.
     */
    private fun parseUser(json: JSONObject): OwnerUser =
        OwnerUser(
            id = json.optString("id"),
            name = json.optString("name"),
            email = json.optString("email")
        )

    /**
     * Performs one blocking HTTP exchange and returns the parsed body, so callers must already be
     * off the main thread, as every public method here is via Dispatchers.IO.
     */
    private fun request(
        method: String,
        path: String,
        token: String?,
        body: JSONObject? = null
    ): JSONObject {
        // Trimming both sides leaves exactly one slash at the join: a base ending "v1/" and a path
        // "/ledger" give "v1/ledger".
        val url = URL(
            baseUrl.trimEnd('/') + "/" + path.trimStart('/')
        )
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 20_000
            // With redirects off, a 3xx reply is not followed and lands in the non-2xx branch as
            // ApiException.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "Urus-Strata-Android/1")
            // Login passes a null token, so no Authorization header is sent for it.
            token?.let {
                setRequestProperty("Authorization", "Bearer $it")
            }
            if (body != null) {
                // doOutput is set only when there is a body, so GETs and bodyless POSTs send no
                // content.
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }

        try {
            if (body != null) {
                // The body has to be written before responseCode is read, because reading the
                // status completes the request.
                connection.outputStream.bufferedWriter().use {
                    it.write(body.toString())
                }
            }
            val status = connection.responseCode
            // Error replies are read from errorStream, which can be null and then gives empty text
            // below.
            val stream = if (status in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A blank body becomes an empty object, so a 2xx reply with no content still returns.
            // Non-JSON text throws JSONException instead of ApiException.
            val json = if (text.isBlank()) JSONObject() else JSONObject(text)
            if (status !in 200..299) {
                // The server's message field is used when it is non-blank; otherwise the text
                // names the status, so a 404 gives a message containing "HTTP 404".
                throw ApiException(
                    status,
                    json.optString("message").ifBlank {
                        "Permintaan gagal (HTTP $status)."
                    }
                )
            }
            return json
        } finally {
            // disconnect runs on success, on ApiException and on I/O or JSON failures alike.
            connection.disconnect()
        }
    }
}

// Missing, null or blank values all map to null.
private fun JSONObject.optNullableString(key: String): String? {
    // isNull is checked before optString, so a JSON null never reaches the string read, and
    // ifBlank turns whitespace-only text into null.
    return if (has(key) && !isNull(key)) optString(key).ifBlank { null } else null
}
