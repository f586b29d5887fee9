/*
 * Stand-in for the app's own API server, its price service, SendWyre's quote API and the Ethereum node, for
 * runs and tests on this machine, where none of them can be had. One in-process HTTP server on 127.0.0.1
 * (JDK com.sun.net.httpserver) answers the endpoints the app's clients call, in the JSON shapes they parse:
 * the API at /vaultApi/..., prices at /v2/ticker.json and /data/pricemulti, SendWyre at /v3/..., Ethereum
 * JSON-RPC at /ethNode/rpc/{mainnet,testnet}/<token>. It keeps what the app sends in memory and computes
 * every answer from that. It names no app class, so it compiles before and without them.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StandInServer private constructor(private val http: HttpServer, private val pool: ExecutorService) {
    val port: Int get() = http.address.port
    val url: String get() = "http://127.0.0.1:$port"

    /** Prices by coin, then fiat code (prices["BTC"]["USD"]). Empty until a run or test puts some in: there is no market here. */
    val prices: MutableMap<String, MutableMap<String, Double>> = ConcurrentHashMap()

    /** The mail the server would send (verification, password reset, invitations, signing requests), oldest first. */
    val outbox: MutableList<Mail> = Collections.synchronizedList(mutableListOf())

    data class Mail(val to: String, val subject: String, val link: String?)

    /** The least app version served: log-in refuses older clients, and the status answer names it. A run or test may raise it. */
    @Volatile var minAppVersion = MIN_APP_VERSION

    /** While on, every request is answered 503, as the server answers during maintenance. */
    @Volatile var maintenance = false

    internal val users = mutableMapOf<String, User>()
    internal val sessions = mutableMapOf<String, Session>()     // by access token
    internal val refreshes = mutableMapOf<String, Session>()    // by refresh token
    internal val mailTokens = mutableMapOf<String, Pair<String, User>>()  // token -> (purpose, user)
    internal val ledger = Ledger(this)
    internal val commerce = Commerce(this)
    internal val eth = Ethereum(this)
    internal val drive = Drive(http)  // Google Drive's API (Drive.kt), on its own paths
    private val routes = mutableListOf<Route>()
    private val secret = randomBytes(32)

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    companion object {
        const val API = "/vaultApi/api"
        const val AUTH = "/vaultApi/auth/local"
        const val MIN_APP_VERSION = "4.0.0"
        const val ACCESS_TTL_SECONDS = 15 * 60L
        const val REFRESH_TTL_SECONDS = 30 * 24 * 3600L

        @JvmStatic
        fun start(): StandInServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-server").apply { isDaemon = true } }
            http.executor = pool
            val server = StandInServer(http, pool)
            server.accountRoutes()
            server.ledger.routes()
            server.commerce.routes()
            server.eth.routes()
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }
    }

    // ---- routing -------------------------------------------------------------------------------------

    private class Route(val method: String, pattern: String, val auth: Boolean, val handler: (Req) -> Any?) {
        val regex = Regex(pattern.replace(Regex("\\{\\w+}"), "([^/]+)"))
    }

    internal fun route(method: String, pattern: String, auth: Boolean = true, handler: (Req) -> Any?) {
        routes += Route(method, pattern, auth, handler)
    }

    private fun handle(ex: HttpExchange) {
        val res = try {
            if (maintenance) fail(503, "maintenance", "The server is down for maintenance.")
            val path = ex.requestURI.rawPath
            val found = routes.mapNotNull { r -> r.regex.matchEntire(path)?.let { r to it } }
            if (found.isEmpty()) fail(404, "not-found", "Nothing at $path")
            val (route, match) = found.firstOrNull { it.first.method == ex.requestMethod }
                ?: fail(405, "method-not-allowed", "${ex.requestMethod} is not allowed on $path")
            val req = Req(ex, match.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") })
            synchronized(this) {
                if (route.auth) authenticate(req)
                when (val out = route.handler(req)) {
                    is Res -> out
                    is JSONObject, is JSONArray -> Res(200, out.toString())
                    else -> Res(200, "{}")
                }
            }
        } catch (e: ApiError) {
            Res(e.status, error(e.code, e.message))
        } catch (e: JSONException) {
            Res(400, error("bad-request", e.message))
        } catch (e: Exception) {
            Res(500, error("server-error", e.toString()))
        }
        val bytes = res.body.toByteArray()
        ex.responseHeaders.add("Content-Type", res.type)
        res.location?.let { ex.responseHeaders.add("Location", it) }
        ex.sendResponseHeaders(res.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun error(code: String, message: String?) = obj("error" to obj("code" to code, "message" to message)).toString()

    // ---- sessions and tokens -------------------------------------------------------------------------

    private fun authenticate(req: Req) {
        val token = req.header("Authorization")?.removePrefix("Bearer ")?.trim()
            ?: fail(401, "credentials-required", "No authorization token was found")
        req.session = sessionFor(token)
        if (req.session!!.twoFactorSigId != null && !(req.method == "GET" && req.path == "$API/signatures/${req.session!!.twoFactorSigId}"))
            fail(401, "two-factor-pending", "Two-factor signature required")
    }

    internal fun sessionFor(token: String): Session {
        val s = sessions[token] ?: fail(401, "invalid-token", "invalid token")
        if (s.accessExp < nowSeconds()) fail(401, "token-expired", "jwt expired")
        return s
    }

    internal fun newSession(user: User, twoFactorSigId: String? = null) = Session(user, twoFactorSigId).also { issue(it) }

    /** Tokens are JWT-shaped (the app reads id and exp from the middle part); the server knows them by lookup. */
    private fun issue(s: Session) {
        sessions.remove(s.access)
        refreshes.remove(s.refresh)
        s.accessExp = nowSeconds() + ACCESS_TTL_SECONDS
        s.refreshExp = nowSeconds() + REFRESH_TTL_SECONDS
        s.access = jwt(s.user.id, s.accessExp, "access")
        s.refresh = jwt(s.user.id, s.refreshExp, "refresh")
        sessions[s.access] = s
        refreshes[s.refresh] = s
    }

    private fun jwt(userId: String, exp: Long, type: String): String {
        val b64 = Base64.getEncoder()
        var payload = obj("id" to userId, "exp" to exp, "iss" to "stand-in", "jti" to newId(), "type" to type).toString()
        // A standard JWT encodes its parts in unpadded base64url, but here plain Base64 is used.
        // Padding the JSON with spaces to a multiple of 3 bytes is what keeps '=' out. For
        // example, a 100-byte payload gets two spaces, and 102 bytes encode to 136 characters with
        // no padding.
        while (payload.length % 3 != 0) payload += " "  // no '=' padding; ASCII JSON without '>', '?' or '~' encodes without '+' or '/'
        val unsigned = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64.encodeToString(payload.toByteArray())
        // A standard JWT signature is the base64url of the HMAC. Here the 32-byte HMAC-SHA256 is
        // appended as 64 lowercase hex characters instead.
        return unsigned + "." + hex(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(unsigned.toByteArray()))
    }

    internal fun endSessions(user: User) {
        sessions.values.filter { it.user == user }.forEach { endSession(it) }
    }

    private fun endSession(s: Session) {
        sessions.remove(s.access)
        refreshes.remove(s.refresh)
    }

    private fun tokens(s: Session, twoFactorSig: JSONObject? = null) =
        obj("token" to s.access, "refreshToken" to s.refresh.takeIf { twoFactorSig == null }, "requiredTwoFactorSignature" to twoFactorSig)

    internal fun mail(user: User, subject: String, purpose: String?) {
        val link = purpose?.let { newId().also { t -> mailTokens[t] = purpose to user }.let { t -> "$url$API/mail/$t" } }
        outbox += Mail(user.email, subject, link)
    }

    // ---- accounts ------------------------------------------------------------------------------------

    private fun accountRoutes() {
        route("POST", "$API/users/silver", auth = false) { r ->
            val b = r.json
            val email = b.str("email")?.trim()?.lowercase() ?: ""
            val password = b.str("password") ?: ""
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) fail(400, "validation-error", "Please enter a valid email address.")
            if (password.length < 8) fail(400, "validation-error", "The password must be at least 8 characters.")
            if (users.values.any { it.email == email }) fail(400, "email-in-use", "This email is already in use.")
            val user = User(newId(), email, b.str("name"), "silver").apply { setPassword(password); agreedToTerms = b.optBoolean("agreedToTerms") }
            users[user.id] = user
            ledger.newUserKeysets(user)
            mail(user, "Verify your email", "verify")
            Res(201, user.json().toString())
        }
        route("POST", AUTH, auth = false) { r -> logIn(r) }
        route("POST", "$AUTH/refresh", auth = false) { r ->
            val s = refreshes[r.json.str("refreshToken")] ?: fail(401, "invalid-token", "invalid refresh token")
            if (s.refreshExp < nowSeconds()) fail(401, "token-expired", "jwt expired")
            issue(s)
            tokens(s)
        }
        route("DELETE", AUTH) { r -> endSession(r.session!!) }
        route("GET", "$API/users/me") { r -> r.user.json() }
        route("DELETE", "$API/users/me") { r ->
            endSessions(r.user)
            ledger.forget(r.user)
            commerce.forget(r.user)
            eth.forget(r.user)
            users.remove(r.user.id)
        }
        route("PUT", "$API/users/{id}") { r ->
            val u = r.own(r.p(0)); val b = r.json
            if (b.has("agreedToTerms")) u.agreedToTerms = b.getBoolean("agreedToTerms")
            if (b.has("twoFactorEnabled")) {
                if (b.getBoolean("twoFactorEnabled") && ledger.hardwareKey(u) == null)
                    fail(400, "validation-error", "Two-factor sign-in needs a hardware wallet key.")
                u.twoFactorEnabled = b.getBoolean("twoFactorEnabled")
            }
            u.touch()
            if (b.optBoolean("disabled")) { u.disabled = true; endSessions(u) }  // emergency lockdown; only support lifts it
            u.json()
        }
        route("POST", "$API/users/{id}/sendVerifyEmail") { r -> mail(r.own(r.p(0)), "Verify your email", "verify") }
        route("POST", "$API/users/{id}/sendRecoveryInfo") { r -> mail(r.own(r.p(0)), "Your key recovery information", null) }
        route("PUT", "$API/users/{id}/communicationPreferences") { r ->
            r.own(r.p(0)).allowMarketingEmails = r.json.getBoolean("allowMarketingEmails")
        }
        route("POST", "$API/users/resetPassword", auth = false) { r ->
            users.values.find { it.email == r.json.str("email")?.trim()?.lowercase() }?.let { mail(it, "Reset your password", "reset") }
        }
        // The targets of the mailed links: a browser, not the app, opens these.
        route("GET", "$API/mail/{token}", auth = false) { r -> followMail(r.p(0), null) }
        route("POST", "$API/mail/{token}", auth = false) { r -> followMail(r.p(0), r.json) }
        route("GET", "$API/users/me/commerceInfo") { r ->
            obj("referral" to obj("code" to r.user.id.take(8).uppercase(), "creditAvailable" to 0, "creditPending" to 0, "creditRedeemed" to 0),
                "billing" to obj("autoRenew" to false))
        }
        route("PUT", "$API/userPreferences") { r ->
            val b = r.json
            listOf("language", "region", "currency").filter { b.has(it) }.forEach { r.user.preferences.put(it, b.str(it)) }
            r.user.preferences
        }
        route("GET", "$API/application/status", auth = false) { appStatus() }
        route("POST", "$API/notificationTokens") { r -> r.user.notificationTokens += r.json.getString("token") }
        route("DELETE", "$API/notificationTokens") { r -> r.user.notificationTokens -= (r.query["token"] ?: "") }
        route("POST", "$API/authTokens") { r ->
            val s = newSession(r.user).also { it.accessExp = nowSeconds() + 300; refreshes.remove(it.refresh) }
            obj("userId" to r.user.id, "token" to s.access, "expiresIn" to 300)
        }
        route("POST", "$API/oneTimePasswordCodes") { r ->
            if (r.user.totpActive) fail(400, "validation-error", "Two-factor authentication is already on.")
            r.user.totpSecret = base32(randomBytes(20))
            obj("secret" to r.user.totpSecret, "isActive" to false)
        }
        route("PUT", "$API/oneTimePasswordCodes") { r ->
            val secret = r.user.totpSecret ?: fail(400, "validation-error", "No two-factor code was requested.")
            if (!totpValid(secret, r.header("totp-auth"))) fail(401, "otp-invalid", "otp-invalid")
            r.user.totpActive = true
            r.user.touch()
        }
        route("DELETE", "$API/oneTimePasswordCodes") { r ->
            val secret = r.user.totpSecret?.takeIf { r.user.totpActive } ?: fail(404, "not-found", "Two-factor authentication is off.")
            if (!totpValid(secret, r.header("totp-auth"))) fail(401, "otp-invalid", "otp-invalid")
            r.user.totpActive = false
            r.user.totpSecret = null
            r.user.touch()
        }
        route("GET", "$API/admin/inheritanceApplications/status") { r ->
            obj("status" to (ledger.inheritanceStatus(r.user) ?: fail(404, "not-found", "No inheritance application.")))
        }
    }

    private fun logIn(r: Req): Any {
        val version = r.header("Client-Version")
        if (version != null && versionBelow(version, minAppVersion)) fail(400, "unsupported-client", "Unsupported Client Version")
        val b = r.json
        val user = users.values.find { it.email == b.str("email")?.trim()?.lowercase() }
            ?.takeIf { it.checkPassword(b.str("password") ?: "") }
            ?: fail(401, "invalid-credentials", "Incorrect account email or password")
        if (user.disabled) fail(423, "account-locked", "This account is locked.")
        if (user.totpActive) {
            val otp = b.str("otp") ?: fail(401, "otp-required", "otp-required")
            if (!totpValid(user.totpSecret!!, otp)) fail(401, "otp-invalid", "otp-invalid")
        }
        if (user.twoFactorEnabled) {
            val pending = user.twoFactorSig
            if (pending?.signedData == null || b.str("deviceSignature") != pending.signedData) {
                val sig = ledger.twoFactorSignature(user)
                user.twoFactorSig = sig
                return tokens(newSession(user, sig.id), ledger.sigJson(sig))
            }
            user.twoFactorSig = null
        }
        return tokens(newSession(user))
    }

    private fun followMail(token: String, body: JSONObject?): Any {
        val (purpose, user) = mailTokens[token] ?: fail(404, "not-found", "This link has expired.")
        when (purpose) {
            "verify" -> user.verifiedEmail = true
            "reset" -> {
                val password = body?.str("password")
                if (password == null || password.length < 8) fail(400, "validation-error", "The password must be at least 8 characters.")
                user.setPassword(password)
                endSessions(user)
            }
            else -> ledger.followMail(purpose, user, body)
        }
        mailTokens.remove(token)
        user.touch()
        return Res(200, "Done.", "text/plain")
    }

    private fun appStatus(): JSONObject {
        // No mempool here: every speed gets the network's going rate (the relay floor unless a run or test sets it).
        val rate = obj("slowRate" to ledger.feeRate, "suggestedRate" to ledger.feeRate, "fastRate" to ledger.feeRate,
            "minimumRate" to Ledger.MIN_FEE_RATE, "maximumTotal" to Ledger.MAX_FEE_TOTAL)
        return obj("maintenanceMode" to maintenance, "minimumAppVersion" to minAppVersion, "allowBuyBtc" to true,
            "minFeeRate" to Ledger.MIN_FEE_RATE, "minFeeRateTestnet" to Ledger.MIN_FEE_RATE, "suggestedBtcFeeRate" to ledger.feeRate,
            "feeEstimates" to obj("BTC" to rate, "TBTC" to rate))
    }

    private fun versionBelow(version: String, min: String): Boolean {
        val a = version.split(".").map { it.toIntOrNull() ?: 0 }
        val b = min.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (d != 0) return d < 0
        }
        return false
    }

    internal fun userJson(u: User) = obj("id" to u.id, "email" to u.email, "name" to u.name)

    internal inner class User(val id: String, val email: String, val name: String?, var role: String) {
        val createdAt = now()
        var updatedAt = createdAt
        private var salt = ""
        private var passwordHash = ""
        var disabled = false
        var agreedToTerms = false
        var verifiedEmail = false
        var twoFactorEnabled = false
        var twoFactorSig: Ledger.Sig? = null
        var totpSecret: String? = null
        var totpActive = false
        var allowMarketingEmails: Boolean? = null
        var tierExpirationDate: String? = null  // a paid plan's end (ISO instant); the billing side sets it
        val preferences = JSONObject()
        val notificationTokens = mutableSetOf<String>()

        val tierRank get() = when (role) { "standard", "gold" -> 1; "premium", "platinum" -> 2; "admin", "diamond", "private-client" -> 3; else -> 0 }

        fun setPassword(password: String) {
            salt = base32(randomBytes(10))
            passwordHash = sha256(salt + password)
        }

        fun checkPassword(password: String) = sha256(salt + password) == passwordHash

        fun touch() { updatedAt = now() }

        fun json() = obj("id" to id, "name" to name, "email" to email, "role" to role, "disabled" to disabled, "provider" to "local",
            "createdAt" to createdAt, "updatedAt" to updatedAt, "agreedToTerms" to agreedToTerms, "verifiedEmail" to verifiedEmail,
            "hasRecoveryQuestions" to ledger.questions(this).isNotEmpty(), "hasRecoveryPhoto" to ledger.hasRecoveryPhoto(this),
            "twoFactorEnabled" to twoFactorEnabled, "autoRenew" to false, "tierExpirationDate" to tierExpirationDate, "isCosigner" to ledger.isCosigner(this),
            "userPreferences" to preferences, "hasOneTimePasswordCode" to totpActive)
    }

    internal inner class Session(val user: User, val twoFactorSigId: String?) {
        var access = ""
        var refresh = ""
        var accessExp = 0L
        var refreshExp = 0L
    }

    internal inner class Req(private val ex: HttpExchange, val params: List<String>) {
        val method: String = ex.requestMethod
        val path: String = ex.requestURI.rawPath
        val text: String = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        val query: Map<String, String> = queryOf(ex)
        var session: Session? = null
        val user: User get() = session?.user ?: fail(401, "credentials-required", "No authorization token was found")
        val json: JSONObject get() = if (text.isBlank()) JSONObject() else JSONObject(text)
        val array: JSONArray get() = JSONArray(text)
        fun p(i: Int) = params[i]
        fun header(name: String): String? = ex.requestHeaders.getFirst(name)
        fun own(userId: String) = if (userId == user.id || userId == "me") user else fail(403, "forbidden", "Not your account.")
    }
}

internal class Res(val status: Int, val body: String, val type: String = "application/json", val location: String? = null)

internal class ApiError(val status: Int, val code: String, message: String) : Exception(message)

internal fun fail(status: Int, code: String, message: String): Nothing = throw ApiError(status, code, message)

internal fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { (k, v) -> if (v != null) put(k, v) } }

internal fun arr(items: Iterable<Any?>) = JSONArray().apply { items.forEach { put(it) } }

/** A string field, or null when it is missing or JSON null. */
internal fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)

/** The request's query parameters, decoded. */
internal fun queryOf(ex: HttpExchange): Map<String, String> = (ex.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
    .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

internal fun newId() = UUID.randomUUID().toString()

internal fun now(): String = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()

internal fun nowSeconds() = Instant.now().epochSecond

private val random = SecureRandom()

internal fun randomBytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }

internal fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

internal fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

internal fun dec(digits: Int, x: Double): String = String.format(java.util.Locale.ROOT, "%.${digits}f", x)

internal fun sha256(s: String) = hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray()))

private const val B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

/**
 * RFC 4648 base32 pads its output with '=' to a multiple of 8 characters, but this emits no '='
 * and only zero-fills the last 5-bit group. The lengths used in this file, 10 bytes (80 bits, 16
 * characters) and 20 bytes (160 bits, 32 characters), fill whole groups and whole 8-character
 * blocks, so for them the output matches RFC 4648.
 */
internal fun base32(bytes: ByteArray): String {
    val bits = bytes.joinToString("") { (it.toInt() and 0xff).toString(2).padStart(8, '0') }
    return bits.chunked(5).joinToString("") { B32[it.padEnd(5, '0').toInt(2)].toString() }
}

/**
 * RFC 4648 decoding rejects characters outside the alphabet by default, but this skips them, '='
 * padding included, and drops any trailing bits that do not make a whole byte.
 */
private fun unbase32(s: String): ByteArray {
    val bits = s.uppercase().filter { it in B32 }.map { B32.indexOf(it).toString(2).padStart(5, '0') }.joinToString("")
    return bits.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
}

/** RFC 6238 time-based code (HMAC-SHA1, 30 s, 6 digits), as authenticator apps compute it; one step of drift allowed. */
internal fun totpValid(secret: String, code: String?): Boolean {
    if (code == null) return false
    val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(unbase32(secret), "HmacSHA1")) }
    return (-1..1).any { drift ->
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(nowSeconds() / 30 + drift).array())
        val o = h[19].toInt() and 0xf
        val n = ByteBuffer.wrap(h, o, 4).int and 0x7fffffff
        "%06d".format(n % 1_000_000) == code.trim()
    }
}
