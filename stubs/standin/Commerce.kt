/*
 * Part of the stand-in server (see StandInServer.kt): the price service (from the server's price table, which
 * is empty until a run or test fills it), SendWyre's quote and limit API, buy orders and their buyer accounts
 * (a debit-card order delivers its coins when its checkout page is paid; an ACH order after the bank's eight
 * days) and repeat buy orders. (The Ethereum node is in Ethereum.kt.)
 */
package standin

import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject
import standin.StandInServer.Companion.API

private typealias Buyer = StandInServer.User

internal class Commerce(private val server: StandInServer) {
    companion object {
        /** SendWyre's debit-card limits in USD per day, week and year. */
        val CARD_LIMITS = listOf(1 to 1000.0, 7 to 2500.0, 365 to 20000.0)

        /** SendWyre's ACH limits in USD, by window in hours. */
        val ACH_LIMITS = mapOf("168" to 5000.0, "720" to 20000.0, "8760" to 100000.0)

        const val ACH_DAYS = 8L

        val FIELDS = listOf("individualLegalName" to "STRING", "individualCellphoneNumber" to "CELLPHONE", "individualEmail" to "EMAIL",
            "individualResidenceAddress" to "ADDRESS", "individualGovernmentId" to "DOCUMENT", "individualDateOfBirth" to "DATE",
            "individualSsn" to "STRING", "individualSourceOfFunds" to "PAYMENT_METHOD", "individualProofOfAddress" to "DOCUMENT",
            "individualAchAuthorizationForm" to "DOCUMENT")

        /** The fields SendWyre reviews a buyer on: all but the bank account, which is approved with the buyer. */
        val REVIEWED = FIELDS.map { it.first } - "individualSourceOfFunds"

        /** SendWyre's fees: a share of the amount (on top of a card order, out of an ACH order), and on an ACH order the network fee in sats. */
        const val CARD_FEE_SHARE = 0.029
        const val ACH_FEE_SHARE = 0.0075
        const val NETWORK_FEE_SATS = 2_000L
    }

    inner class Order(val user: Buyer, val account: Ledger.Account, val amount: Double, val withFees: Double, val currency: String,
                      val paymentSource: String, val rate: Double, val addressKey: String?, val redirectUrl: String?) {
        val id = newId()
        val vendorId = "TF_" + id.take(8).uppercase()
        val createdAt = now()
        var updatedAt = createdAt
        var status = "UNCONFIRMED"
        var txId: String? = null
        val fee = if (paymentSource == "ACH") cents(amount * ACH_FEE_SHARE) else 0.0
        val networkFee = if (paymentSource == "ACH") NETWORK_FEE_SATS else 0L
        val sats = Math.round((amount - fee) / rate * 1e8) - networkFee
    }

    inner class BuyerAccount(val user: Buyer) {
        val id = "AC_" + newId().take(8).uppercase()
        val createdAt = now()
        var status = "OPEN"
        val values = mutableMapOf<String, Any?>()
        /** SendWyre's notes on the fields its review sent back to the buyer. */
        val notes = mutableMapOf<String, String>()
        var paymentMethod: String? = null
        val processorTokens = mutableSetOf<String>()
    }

    inner class Repeat(val first: Order, val frequency: String) {
        val id = newId()
        val createdAt = now()
        var updatedAt = createdAt
        var active = true
    }

    private val orders = mutableListOf<Order>()
    private val buyers = mutableMapOf<String, BuyerAccount>()
    private val repeats = mutableListOf<Repeat>()

    /** Paid orders whose coins have not come yet, in sats. */
    fun pending(accountId: String) = settle().let { orders.filter { it.account.id == accountId && it.status == "PENDING" }.sumOf { it.sats } }

    fun forget(user: Buyer) {
        orders.removeAll { it.user == user }
        buyers.remove(user.id)
        repeats.removeAll { it.first.user == user }
    }

    private fun rate(coin: String, fiat: String) = server.prices[coin]?.get(fiat) ?: fail(400, "quote-unavailable", "No $coin price in $fiat.")

    private fun deliver(o: Order) {
        o.txId = server.ledger.credit(o.account, o.sats).txId
        o.status = "COMPLETE"
        o.updatedAt = now()
    }

    /** An ACH transfer settles ACH_DAYS after it was made. */
    private fun settle() = orders.filter { it.paymentSource == "ACH" && it.status == "PENDING" && Instant.parse(it.createdAt).plus(Duration.ofDays(ACH_DAYS)).isBefore(Instant.now()) }
        .forEach { deliver(it) }

    private fun spent(orders: List<Order>, days: Int) =
        orders.filter { it.status != "UNCONFIRMED" && Instant.parse(it.createdAt).isAfter(Instant.now().minus(Duration.ofDays(days.toLong()))) }.sumOf { it.amount }

    private fun buyer(r: StandInServer.Req) = buyers[r.user.id] ?: fail(404, "not-found", "No buyer account.")

    private fun cents(x: Double) = Math.round(x * 100) / 100.0

    /** The rate in BTC per fiat unit for [price]: the nearest double that, read exactly or from its decimal form, is not above
     *  1 / price, so that 1 divided by it, cut to whole units as the app shows a price, gives the price back. */
    private fun rateOf(price: Double) = generateSequence(1 / price) { Math.nextDown(it) }
        .first { r -> listOf(BigDecimal(r), BigDecimal(r.toString())).all { it * BigDecimal(price.toString()) <= BigDecimal.ONE } }

    /** Once every reviewed field is in, a field failing its check goes back to the buyer with a note; with none, the buyer is approved. */
    private fun review(b: BuyerAccount) {
        // Approval comes only from the format checks in check, run when the last reviewed field
        // arrives, with no identity verification behind it as a real identity review would have.
        if (b.status == "APPROVED" || REVIEWED.any { b.values[it] == null || it in b.notes }) return
        REVIEWED.forEach { id -> check(id, b.values[id].toString())?.let { b.notes[id] = it } }
        if (b.notes.isEmpty()) b.status = "APPROVED"
    }

    /** SendWyre's note on a field [value] that fails its check, or null. */
    private fun check(id: String, value: String): String? = when (id) {
        "individualSsn" -> "The SSN is not valid.".takeUnless { value.matches(Regex("(?!000|666|9)\\d{3}(?!00)\\d{2}(?!0000)\\d{4}")) }
        "individualCellphoneNumber" -> "The phone number is not valid.".takeUnless { value.matches(Regex("\\+1[2-9]\\d{9}")) }
        "individualDateOfBirth" -> "Must be over 18 years of age".takeUnless {
            runCatching { !LocalDate.parse(value, DateTimeFormatter.ofPattern("u-M-d")).plusYears(18).isAfter(LocalDate.now()) }.getOrDefault(false)
        }
        else -> null
    }

    private fun orderJson(o: Order) = obj("id" to o.id, "status" to o.status, "createdAt" to o.createdAt, "updatedAt" to o.updatedAt,
        "walletAccountId" to o.account.id, "currencyAmount" to dec(2, o.amount), "currencyAmountWithFees" to dec(2, o.withFees),
        "destinationAmount" to o.sats.toString(), "destinationAddress" to o.account.current.address, "txId" to o.txId,
        "paymentSource" to o.paymentSource, "vendor" to "wyre", "vendorId" to o.vendorId, "currencyCode" to o.currency)

    /** The rate is in BTC per fiat unit; the fees are in fiat and BTC, their total in fiat. */
    private fun transferJson(o: Order) = obj("id" to o.vendorId, "sourceAmount" to o.amount, "destAmount" to o.sats / 1e8,
        "status" to (if (o.status == "COMPLETE") "COMPLETED" else o.status), "exchangeRate" to rateOf(o.rate), "createdAt" to o.createdAt,
        "fees" to obj("BTC" to o.networkFee / 1e8, o.currency to o.fee), "totalFees" to cents(o.fee + o.networkFee / 1e8 * o.rate),
        "dest" to "bitcoin:${o.account.current.address}", "blockchainTx" to o.txId, "statusHistories" to JSONArray())

    private fun buyerJson(b: BuyerAccount) = obj("vendorResponse" to obj("id" to b.id, "createdAt" to b.createdAt,
        "status" to b.status, "profileFields" to arr(FIELDS.map { (id, type) -> obj("fieldId" to id, "fieldType" to type,
            "status" to if (b.status == "APPROVED" && b.values[id] != null) "APPROVED" else "OPEN", "note" to b.notes[id], "value" to b.values[id]) })))

    private fun repeatJson(x: Repeat): JSONObject {
        val start = Instant.parse(x.first.createdAt).atZone(ZoneOffset.UTC)
        val next = when (x.frequency) { "WEEKLY" -> start.plusWeeks(1); "BIWEEKLY" -> start.plusWeeks(2); "MONTHLY" -> start.plusMonths(1); else -> null }
        return obj("id" to x.id, "frequency" to x.frequency, "currencyAmount" to x.first.amount, "currencyCode" to x.first.currency,
            "destinationCurrency" to "BTC", "walletAccountId" to x.first.account.id, "active" to x.active,
            "nextPurchaseDate" to next?.takeIf { x.active }?.toInstant()?.toString(), "updatedAt" to x.updatedAt, "createdAt" to x.createdAt)
    }

    fun routes() = with(server) {
        route("GET", "/v2/ticker.json", auth = false) {
            obj("median" to obj("BTC" to JSONObject(prices["BTC"] ?: emptyMap<String, Double>()), "ETH" to JSONObject(prices["ETH"] ?: emptyMap<String, Double>())))
        }
        route("GET", "/data/pricemulti", auth = false) { r ->
            val fiats = (r.query["tsyms"] ?: "USD").split(",")
            JSONObject().apply { (r.query["fsyms"] ?: "BTC").split(",").forEach { c -> put(c, obj(*fiats.map { it to rate(c, it) }.toTypedArray())) } }
        }
        route("POST", "/v3/orders/quote/partner", auth = false) { r ->
            val b = r.json
            val amount = b.getDouble("amount")
            val rate = rate(b.optString("destCurrency", "BTC"), b.optString("sourceCurrency", "USD"))
            // The card's fee comes on top of the amount; the rate is in BTC per fiat unit.
            obj("sourceAmount" to cents(amount * (1 + CARD_FEE_SHARE)), "destAmount" to dec(8, amount / rate).toBigDecimal(), "exchangeRate" to rateOf(rate))
        }
        route("POST", "/v3/widget/limits/calculate", auth = false) { r ->
            val mine = orders.filter { it.paymentSource == "DEBIT_CARD" && it.addressKey == addressKey(r.json.optJSONObject("address")) }
            val (day, week, year) = CARD_LIMITS.map { (days, limit) -> spent(mine, days) to limit }
            obj("dailyTotalSpent" to day.first, "weeklyTotalSpent" to week.first, "yearlyTotalSpent" to year.first,
                "dailyTotal" to day.second, "weeklyTotal" to week.second, "yearlyTotal" to year.second,
                "dailyRemaining" to day.second - day.first, "weeklyRemaining" to week.second - week.first,
                "yearlyRemaining" to year.second - year.first, "sourceCurrency" to "USD")
        }
        route("GET", "/v3/checkout/{id}", auth = false) { r ->  // SendWyre's card checkout page, opened in the app's web view
            val o = orders.find { it.id == r.p(0) && it.paymentSource == "DEBIT_CARD" } ?: fail(404, "not-found", "No such order.")
            if (o.status == "UNCONFIRMED") deliver(o)
            // SendWyre sends the buyer back with the order's ids in the query.
            Res(302, "", "text/plain", "${o.redirectUrl}?orderId=${o.vendorId}&transferId=${o.vendorId}&dest=bitcoin:${o.account.current.address}")
        }

        route("GET", "$API/buyOrders") { r -> settle(); arr(orders.filter { it.user == r.user }.sortedByDescending { it.createdAt }.map { orderJson(it) }) }
        route("POST", "$API/buyOrders") { r ->
            val b = r.json
            val account = ledger.account(r, b.getString("walletAccountId"))
            val currency = b.optString("currencyCode", "USD")
            val card = b.optJSONObject("wyreRequestBody")
            if (card != null) {
                val amount = b.get("reservationAmount").toString().toDouble()
                val key = addressKey(card.optJSONObject("address"))
                val mine = orders.filter { it.paymentSource == "DEBIT_CARD" && it.addressKey == key }
                if (CARD_LIMITS.any { (days, limit) -> spent(mine, days) + amount > limit }) fail(400, "limit-exceeded", "This purchase is over your card limit.")
                val o = Order(r.user, account, amount, b.get("currencyAmountWithFees").toString().toDouble(), currency, "DEBIT_CARD",
                    rate("BTC", currency), key, card.str("redirectUrl")).also { orders += it }
                obj("id" to o.id, "purchaseUrl" to obj("checkoutUrl" to "$url/v3/checkout/${o.id}").toString())
            } else {
                val buyer = buyer(r)
                if (buyer.paymentMethod == null) fail(400, "validation-error", "Add a bank account first.")
                val amount = b.get("currencyAmount").toString().toDouble()
                val mine = orders.filter { it.user == r.user && it.paymentSource == "ACH" }
                if (ACH_LIMITS.any { (hours, limit) -> spent(mine, hours.toInt() / 24) + amount > limit }) fail(400, "limit-exceeded", "This purchase is over your bank limit.")
                val o = Order(r.user, account, amount, amount, currency, "ACH", rate("BTC", currency), null, null).also { orders += it }
                obj("id" to o.id, "vendorResponse" to transferJson(o))
            }
        }
        route("PUT", "$API/buyOrders/{id}/confirm") { r ->
            val o = orders.find { it.id == r.p(0) && it.user == r.user } ?: fail(404, "not-found", "No such order.")
            if (o.status != "UNCONFIRMED") fail(400, "validation-error", "The order is already confirmed.")
            o.status = "PENDING"
            o.updatedAt = now()
            obj("id" to o.id, "vendorResponse" to transferJson(o))
        }
        route("GET", "$API/repeatBuyOrders") { r -> arr(repeats.filter { it.first.user == r.user }.map { repeatJson(it) }) }
        route("POST", "$API/repeatBuyOrders") { r ->
            val b = r.json
            val first = orders.find { it.id == b.str("initialBuyOrderId") && it.user == r.user } ?: fail(400, "validation-error", "No such first order.")
            val frequency = b.str("frequency")?.takeIf { it in listOf("ONETIME", "WEEKLY", "BIWEEKLY", "MONTHLY") } ?: fail(400, "validation-error", "Unknown frequency.")
            repeatJson(Repeat(first, frequency).also { repeats += it })
        }
        route("PUT", "$API/repeatBuyOrders/{id}") { r ->
            val x = repeats.find { it.id == r.p(0) && it.first.user == r.user } ?: fail(404, "not-found", "No such repeat order.")
            if (r.json.has("active")) x.active = r.json.getBoolean("active")
            x.updatedAt = now()
            repeatJson(x)
        }

        route("POST", "$API/buyOrderUsers") { r -> buyerJson(buyers.getOrPut(r.user.id) { BuyerAccount(r.user) }) }
        route("GET", "$API/buyOrderUsers/me") { r -> buyerJson(buyer(r)) }
        route("PUT", "$API/buyOrderUsers/me") { r ->
            val buyer = buyer(r)
            val fields = r.json.getJSONObject("vendorRequest").getJSONArray("profileFields")
            for (i in 0 until fields.length()) {
                val f = fields.getJSONObject(i)
                val id = f.getString("fieldId").takeIf { id -> FIELDS.any { it.first == id } } ?: fail(400, "validation-error", "Unknown field.")
                buyer.values[id] = f.opt("value")
                buyer.notes.remove(id)
            }
            review(buyer)
            buyerJson(buyer)
        }
        route("POST", "$API/buyOrderUsers/me/document") { r ->
            val buyer = buyer(r)
            val field = r.query["fieldId"]?.takeIf { id -> FIELDS.any { it.first == id && it.second == "DOCUMENT" } } ?: fail(400, "validation-error", "Not a document field.")
            if (r.text.isBlank()) fail(400, "validation-error", "No document.")
            // The uploaded document is only checked for being non-blank and is then dropped; the
            // field keeps just a made-up reference for each upload.
            buyer.values[field] = ((buyer.values[field] as? JSONArray) ?: JSONArray()).put("DOC_" + newId().take(8))
            buyer.notes.remove(field)
            review(buyer)
            buyerJson(buyer)
        }
        route("GET", "$API/buyOrderUsers/me/limits") { r ->
            buyer(r)
            val mine = orders.filter { it.user == r.user && it.paymentSource == "ACH" }
            obj("vendorResponse" to obj("ACH" to JSONObject().apply {
                ACH_LIMITS.forEach { (hours, limit) -> put(hours, obj("USD" to obj("availIn" to limit - spent(mine, hours.toInt() / 24), "origIn" to limit))) }
            }))
        }
        route("POST", "$API/buyOrderUsers/me/linkTokens") { r -> buyer(r); obj("link_token" to "link-sandbox-" + newId()) }
        // In Plaid's flow, processor tokens come from Plaid; here the server issues them itself,
        // and achPaymentMethod accepts only a token issued to the same buyer.
        route("POST", "$API/buyOrderUsers/me/processorTokens") { r ->
            val token = "processor-" + newId()
            buyer(r).processorTokens += token
            obj("processor_token" to token)
        }
        route("POST", "$API/buyOrderUsers/me/achPaymentMethod") { r ->
            val buyer = buyer(r)
            val token = r.json.getJSONObject("vendorRequest").str("plaidProcessorToken")
            if (token !in buyer.processorTokens) fail(400, "validation-error", "Unknown processor token.")
            buyer.paymentMethod = "PA_" + newId().take(8).uppercase()
            buyer.values["individualSourceOfFunds"] = buyer.paymentMethod
            obj("vendorResponse" to obj("id" to buyer.paymentMethod, "status" to "PENDING"))
        }
        route("DELETE", "$API/buyOrderUsers/me/achPaymentMethod/{id}") { r ->
            val buyer = buyer(r)
            if (buyer.paymentMethod != r.p(0)) fail(404, "not-found", "No such payment method.")
            buyer.paymentMethod = null
            buyer.values.remove("individualSourceOfFunds")
        }
    }

    private fun addressKey(a: JSONObject?) = a?.let { "${it.str("street1")}|${it.str("postalCode")}".lowercase() }
}
