/*
 * Exercises HttpClient against an HttpServer on a free loopback port that records every request in
 * calls and answers from the answers map. SafeStore, Repository, Machine and AppController are
 * small in-memory objects whose flags the tests switch. Callbacks push into a blocking queue that
 * next() polls, so each test waits for the request without a fixed delay. The tests cover token
 * sending and refresh, token parsing, the no-token cases, error statuses, and untokened doCall.
 */
package casa.keys.vault.data

import casa.keys.vault.AppController
import casa.keys.vault.Machine
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.model.ErrorResponse
import casa.keys.vault.model.FeeRate
import casa.keys.vault.toolbox.JsonParser
import com.sun.net.httpserver.HttpServer
import io.ktor.http.HttpMethod
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.net.UnknownHostException
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** HttpClient as ProductionRepository builds it, against a server on 127.0.0.1. */
@OptIn(ExperimentalCoroutinesApi::class)
class HttpClientTest {
    /**
     * One recorded request. auth is null when no Authorization header came, which lets tests check
     * that refresh and doCall send no token.
     */
    private class Call(val method: String, val path: String, val auth: String?, val body: String)

    private val calls = CopyOnWriteArrayList<Call>()
    /** status and body answered per path; unknown paths get 404 */
    private val answers = ConcurrentHashMap<String, Pair<Int, String>>()
    /**
     * Port 0 picks a free port, which base reads back from server.address. The server starts when
     * the test instance is built and is stopped after each test.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            calls += Call(ex.requestMethod, ex.requestURI.path, ex.requestHeaders.getFirst("Authorization"),
                ex.requestBody.readBytes().decodeToString())
            val (code, body) = answers[ex.requestURI.path] ?: (404 to "")
            val bytes = body.toByteArray()
            // In HttpServer, a length of -1 means no body, as for the 503 answer or an unknown
            // path; a length of 0 would mean chunked encoding.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}/vaultApi"

    private val store = ConcurrentHashMap<String, String>()
    private val safeStore = object : SafeStore {
        override fun save(propName: String, value: String) { store[propName] = value }
        override fun get(propName: String) = store[propName]
        override fun remove(propName: String) { store.remove(propName) }
    }
    private var offline = false
    /**
     * A dynamic proxy implements Repository with a single answer: getBoolean("offline_mode")
     * returns the offline flag. Any other method throws, so the test fails if HttpClient reads
     * anything else.
     */
    private val repository = Proxy.newProxyInstance(Repository::class.java.classLoader, arrayOf(Repository::class.java)) { _, m, args ->
        if (m.name == "getBoolean" && args[0] == "offline_mode") offline else throw UnsupportedOperationException(m.name)
    } as Repository
    private var locked = false
    private val machine = object : Machine { override val isLocked get() = locked }
    private val restarts = LinkedBlockingQueue<String>()
    private val appController = object : AppController {
        override fun invalidateAndRestart() { restarts += "restart" }
        override fun showMaintenanceWindow() { restarts += "maintenance" }
    }
    private val results = LinkedBlockingQueue<Any>()

    /**
     * The client's scope uses Dispatchers.Main, which setMain swaps for Unconfined before each
     * test, so launched work needs no Android main looper.
     */
    private val client = HttpClient(JsonParser, safeStore, repository, null, appController, machine, "4.0.1", "abc",
        "$base/auth/local/refresh", CoroutineScope(Dispatchers.Main + SupervisorJob()), listOf(), Mutex())

    @Before
    fun main() = Dispatchers.setMain(Dispatchers.Unconfined)

    @After
    fun stop() {
        server.stop(0)
        Dispatchers.resetMain()
    }

    /**
     * An unsigned token made of a standard base64 header and payload plus a literal signature. exp
     * is in seconds, so plusHours(1) gives a token valid for an hour.
     */
    private fun jwt(exp: DateTime) = listOf("""{"alg":"none"}""", """{"exp":${exp.millis / 1000},"id":"u1"}""")
        .joinToString(".", postfix = ".sig") { Base64.getEncoder().encodeToString(it.toByteArray()) }

    private fun getFeeRate() = client.doAuthGet<FeeRate, FeeRate>("$base/api/walletAccounts/w1/transactions/feeRateEstimate",
        { results += it }, { results += it })

    /**
     * Waits up to ten seconds and returns null on timeout, which then fails the assertion that
     * follows.
     */
    private fun next() = results.poll(10, TimeUnit.SECONDS)

    @Test
    fun sendsTheStoredTokenAndRefreshesAnExpiredOne() {
        answers["/vaultApi/api/walletAccounts/w1/transactions/feeRateEstimate"] = 200 to """{"feeRate":1500}"""
        val valid = jwt(DateTime.now().plusHours(1))
        store["auth_token"] = valid
        getFeeRate()
        assertEquals(FeeRate(1500.toBigInteger()), next())
        assertEquals("Bearer $valid", calls.single().auth)

        // an expired token is swapped at refreshTokenUrl (sent without a token) for the pair the server answers
        calls.clear()
        // Expired an hour ago, so the fee request must go to the refresh path first.
        store["auth_token"] = jwt(DateTime.now().minusHours(1))
        val refresh = jwt(DateTime.now().plusDays(30))
        store["refresh_token"] = refresh
        val fresh = jwt(DateTime.now().plusHours(1))
        answers["/vaultApi/auth/local/refresh"] = 200 to """{"token":"$fresh","refreshToken":"r2"}"""
        getFeeRate()
        assertEquals(FeeRate(1500.toBigInteger()), next())
        assertEquals(listOf("/vaultApi/auth/local/refresh", "/vaultApi/api/walletAccounts/w1/transactions/feeRateEstimate"), calls.map { it.path })
        assertNull(calls[0].auth)
        assertTrue(calls[0].body.contains(refresh))
        assertEquals("Bearer $fresh", calls[1].auth)
        assertEquals(fresh, store["auth_token"])
        assertEquals("r2", store["refresh_token"])
    }

    @Test
    fun readsATokenWrittenAsServersWriteIt() {
        // base64url without padding; this payload would need "=" and holds a '_'
        val token = listOf("{\"alg\":\"none\"}", "{\"exp\":2000000000,\"id\":\"aa?\"}")
            .joinToString(".", postfix = ".sig") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }
        // exp 2000000000 seconds must come back as 2000000000000 milliseconds, paired with the id
        // read from the underscore-holding payload.
        assertEquals(2_000_000_000_000L to "aa?", getDateAndUserId(token)?.let { it.first.millis to it.second })
    }

    @Test
    fun withoutATokenFailsOfflineOrLockedAndOtherwiseRestarts() {
        // No auth_token is stored here. Offline and locked each fail with an UnknownHostException
        // carrying its own message. With both cleared, the client asks AppController to restart
        // instead of calling back, and no request reaches the server.
        offline = true
        getFeeRate()
        assertEquals("offline mode == true", (next() as UnknownHostException).message)
        offline = false
        locked = true
        getFeeRate()
        assertEquals("device is locked", (next() as UnknownHostException).message)
        locked = false
        getFeeRate()
        assertEquals("restart", restarts.poll(10, TimeUnit.SECONDS))
        assertTrue(calls.isEmpty() && results.isEmpty())
    }

    @Test
    fun mapsErrorStatuses() {
        store["auth_token"] = jwt(DateTime.now().plusHours(1))
        val path = "/vaultApi/api/walletAccounts/w1/transactions/feeRateEstimate"
        // The error code try_lower_fee_rate must map to ErrorResponse.Type.SendAmountTooSmall, and
        // the NetworkError keeps status 400.
        answers[path] = 400 to """{"error":{"code":"try_lower_fee_rate"}}"""
        getFeeRate()
        val error = next() as Repository.NetworkError
        assertEquals(400, error.code)
        assertEquals(ErrorResponse.Type.SendAmountTooSmall, error.errorResponse?.type)

        // a 401 of a log-in step reaches onFailure; any other ends the session; 502/503 show maintenance
        answers[path] = 401 to "otp-required"
        getFeeRate()
        assertEquals(401, (next() as Repository.NetworkError).code)
        answers[path] = 401 to "jwt expired"
        getFeeRate()
        assertEquals("restart", restarts.poll(10, TimeUnit.SECONDS))
        answers[path] = 503 to ""
        getFeeRate()
        assertEquals("maintenance", restarts.poll(10, TimeUnit.SECONDS))
        // Restart and maintenance do not call back, so only the two NetworkErrors were queued, and
        // both were already taken.
        assertTrue(results.isEmpty())
    }

    @Test
    fun postsTheBodyAsJsonAndDoCallSendsNoToken() {
        store["auth_token"] = jwt(DateTime.now().plusHours(1))
        answers["/vaultApi/api/notificationTokens"] = 201 to "{}"
        client.doAuthPost<Any, Any>("$base/api/notificationTokens", mapOf("token" to "t1"), { results += "posted" }, { results += it })
        assertEquals("posted", next())
        assertEquals("POST", calls.single().method)
        assertEquals("t1", JsonParser.deserializeMap(calls.single().body)["token"])

        calls.clear()
        answers["/vaultApi/auth/local"] = 401 to """{"error":{"message":"Incorrect account email or password"}}"""
        // doCall is suspending, so it runs in runBlocking; its 401 arrives through the failure
        // callback as a NetworkError.
        runBlocking { client.doCall<Any>(HttpMethod.Post, "$base/auth/local", null, { results += it }, { results += it }, Any::class) }
        assertEquals(401, (next() as Repository.NetworkError).code)
        assertNull(calls.single().auth)
    }
}
