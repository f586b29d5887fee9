package casa.keys.vault.data

import casa.keys.vault.AppController
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Machine
import casa.keys.vault.Parser
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.HttpRequest
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readText
import io.ktor.client.utils.EmptyContent
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import okhttp3.CertificatePinner

typealias SuccessHandler = (Any?) -> Unit
typealias ExceptionHandler = (Exception) -> Unit

/**
 * The callback-style client of ProductionRepository. The authorised calls add the api token kept in
 * safeStore, refreshing it at refreshTokenUrl under refreshTokenMutex (see authCall); without a
 * mutex no token is sent. Results reach the callbacks on the main dispatcher.
 */
class HttpClient(
    val parser: Parser,
    val safeStore: SafeStore,
    val repository: Repository,
    private val debugOutputDir: File?,
    val appController: AppController,
    val machine: Machine,
    private val userAgentVersion: String,
    private val gitHash: String,
    val refreshTokenUrl: String,
    val coroutineScope: CoroutineScope,
    casaCertPairs: List<Pair<String, String>>,
    val refreshTokenMutex: Mutex? = null
) {
    companion object : LoggerCompanion(HttpClient::class)

    /** Read on each use, since a refresh replaces it. */
    val apiAuthToken: String? get() = safeStore.get("auth_token")

    // Every status comes back as a response (expectSuccess = false); the callers sort them.
    private val client = io.ktor.client.HttpClient(OkHttp) {
        expectSuccess = false
        engine {
            config {
                connectTimeout(50, TimeUnit.SECONDS)
                readTimeout(50, TimeUnit.SECONDS)
                certificatePinner(CertificatePinner.Builder().apply {
                    casaCertPairs.forEach { add(it.first, it.second) }
                }.build())
            }
        }
    }

    /** Sends one request; returns its status code and body text. */
    suspend fun execCall(method: HttpMethod, url: String, headers: Map<String, String>?, content: OutgoingContent?): Pair<Int, String> {
        val response = client.request<HttpResponse>(url) {
            this.method = method
            header("User-Agent", "Keymaster Android App v$userAgentVersion-$gitHash")
            header("Client-Version", userAgentVersion)
            header("Client-OS", "Android")
            headers?.forEach { (name, value) -> header(name, value) }
            if (content != null) body = content
        }
        val text = response.readText()
        debugOutputDir?.let { File(it, "http.out").appendText("${response.call.request.url.encodedPath} | $text\n") }
        return response.status.value to text
    }

    /** A call without the api token (log-in, server status, prices), answered as authCall answers. */
    suspend fun <T> doCall(method: HttpMethod, url: String, body: OutgoingContent?, onSuccessFun: (T) -> Unit, onFailure: (Exception) -> Unit, respClazz: KClass<*>) {
        try {
            val (code, respStr) = execCall(method, url, null, body)
            if (code < 300) {
                coroutineScope.launch(Dispatchers.Default) { parseResponse(respStr, respClazz, url, onSuccessFun, onFailure) }
            } else if (code == 401 && LOGIN_ERRORS.none { respStr.contains(it) }) {
                logger.error("jwt expired or invalid, restarting app")
                appController.invalidateAndRestart()
            } else if (code == 503 || code == 502) {
                logger.error("received $code, show maintenance screen")
                appController.showMaintenanceWindow()
            } else {
                coroutineScope.launch(Dispatchers.Main) { deliverNetworkError(onFailure, code, respStr) }
            }
        } catch (e: Exception) {
            coroutineScope.launch(Dispatchers.Main) {
                if (e.message?.contains("423") == true) onFailure(Repository.NetworkError(423, e.message ?: ""))
                else deliverException(onFailure, e)
            }
        }
    }

    // T is the class parsed (the element class for a list answer), R what onSuccess takes.
    inline fun <reified T : Any, R> doAuthGet(url: String, noinline onSuccess: (R) -> Unit, noinline onFailure: (Exception) -> Unit) =
        launchAuthCall(HttpMethod.Get, url, null, onSuccess, onFailure, T::class)

    inline fun <reified T : Any, R> doAuthPost(url: String, body: Any, noinline onSuccessFun: (R) -> Unit, noinline onFailure: (Exception) -> Unit) =
        launchAuthCall(HttpMethod.Post, url, body, onSuccessFun, onFailure, T::class)

    inline fun <reified T : Any, R> doAuthPut(url: String, body: Any, noinline onSuccessFun: (R) -> Unit, noinline onFailure: (Exception) -> Unit) =
        launchAuthCall(HttpMethod.Put, url, body, onSuccessFun, onFailure, T::class)

    inline fun <reified T : Any, R> doAuthDelete(url: String, noinline onSuccessFun: (R) -> Unit, noinline onFailure: (Exception) -> Unit) =
        launchAuthCall(HttpMethod.Delete, url, null, onSuccessFun, onFailure, T::class)

    /** Sends body as JSON through authCall on the IO dispatcher. */
    @Suppress("UNCHECKED_CAST")
    fun <R> launchAuthCall(method: HttpMethod, url: String, body: Any?, onSuccess: (R) -> Unit, onFailure: (Exception) -> Unit, respClazz: KClass<*>) {
        val content = body?.let { TextContent(parser.serialize(it), ContentType.Application.Json) } ?: EmptyContent
        coroutineScope.launch(Dispatchers.IO) {
            authCall(method, url, content, { onSuccess(it as R) }, { onFailure(it as Exception) }, respClazz)
        }
    }
}

/** Bodies of a 401 that answer a log-in or one-time-code step rather than end the session. */
private val LOGIN_ERRORS = listOf("Incorrect account email or password", "email-validation-error", "otp-required", "otp-invalid")

/**
 * Build a readable description of an HTTP request.
 */
fun HttpRequest.describe(): String {
    val headersStr = StringBuilder()
    headers.forEach { s, list ->
        headersStr.append("$s: ${list.joinToString(", ")}\n        ")
    }
    val msg = buildString {
        if (content is OutgoingContent.ByteArrayContent) {
            // content is a property, so a smart cast does not apply here.
            val byteArray = (content as OutgoingContent.ByteArrayContent).bytes()
            val s = String(byteArray)
            append(s)
        } else if (content is OutgoingContent.NoContent) {
            // None
        } else {
            // Other bodies, such as streams, are described by class only and left unread.
            append("UNKNOWN: ${content.javaClass}")
        }
    }
    // each header line already ends with the indented line break
    return """
        API CALL

        ${method.value} $url
        ${headersStr}Content-Type: ${content.contentType}

        $msg
    """.trimIndent()
}
