/*
 * Sends HTTP requests through a Ktor client on the OkHttp engine and returns each call together
 * with its response body as text. The client is built once per instance, with optional certificate
 * pinning and an optional OkHttp interceptor. doCallInner adds fixed client headers and the
 * caller's headers, times the request, and gets the body either from the message of a
 * ClientRequestException or from the response stream. It then writes the exchange to a debug file,
 * sends it to sanitized logging, or skips logging. checkResponse takes the call and body string
 * that doCallInner returns and raises VaultApiError for any status of 300 or above.
 */
package casa.keys.vault.data

import android.os.Build
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.error.VaultApiError
import casa.keys.vault.safeMessage
import casa.keys.vault.sanitizedDebug
import casa.keys.vault.sanitizedError
import io.ktor.client.HttpClient
import io.ktor.client.call.HttpClientCall
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.features.ClientRequestException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.CertificatePinner
import okhttp3.Interceptor
import org.joda.time.DateTimeUtils

open class ApiClient(
    val userAgentVersion: String,
    val gitHash: String,
    certHashPairs: List<Pair<String, String>>? = null,
    val debugOutputDir: File? = null,
    interceptor: Interceptor? = null
) {
    companion object : LoggerCompanion(ApiClient::class)

    /**
     * The engine settings are fixed when the object is built, so changing the timeouts, pins or
     * interceptor needs a new ApiClient.
     */
    val client = HttpClient(OkHttp) {
        engine {
            config {
                connectTimeout(50, TimeUnit.SECONDS)
                readTimeout(50, TimeUnit.SECONDS)
                retryOnConnectionFailure(true)
                // When certHashPairs is null, no pinner is installed. Otherwise each pair goes to
                // CertificatePinner.Builder.add, with the first value as the host pattern and the
                // second as the pin.
                certHashPairs?.let {
                    certificatePinner(
                        CertificatePinner.Builder().apply {
                            for (pair in it) {
                                add(pair.first, pair.second)
                            }
                        }.build()
                    )
                }
            }
            if (interceptor != null) {
                addInterceptor(interceptor)
            }
        }
    }

    suspend fun doCallInner(
        httpMethod: HttpMethod,
        urlString: String,
        outgoingContent: OutgoingContent? = null,
        headers: Map<String, String>? = null,
        hideNotFoundErrorLogs: Boolean = false,
        hideAllLogs: Boolean = false,
        skipLogFiltering: Boolean = false
    ): Pair<HttpClientCall, String> {
        val requestBuilder = HttpRequestBuilder().apply {
            header(
                "User-Agent",
                "TokenStorage-test/1.2.3 CFNetwork/whatevs Darwin/whatevs; " +
                        "Keymaster Android App v$userAgentVersion-$gitHash; " +
                        "OS:${Build.VERSION.RELEASE}-${Build.VERSION.SDK_INT}; " +
                        "${Build.MANUFACTURER}-${Build.MODEL}-${Build.PRODUCT};"
            )
            header("Client-Version", userAgentVersion)
            header("Client-OS", "Android")
            method = httpMethod
            url(urlString)
            if (outgoingContent != null) {
                body = outgoingContent
            }
            headers?.forEach {
                header(it.key, it.value as Any)
            }
        }

        // The time comes from Joda's DateTimeUtils, so tests that fix the clock also fix
        // elapsedMs. elapsedMs is taken before the stream read below, so on the normal path it
        // leaves out the time spent reading the body.
        val startMs = DateTimeUtils.currentTimeMillis()
        var bodyStr = ""
        val response = try {
            client.request<HttpResponse>(requestBuilder)
        } catch (e: ClientRequestException) {
            logger.sanitizedError(e.safeMessage)
            // The body follows `Text: "` in the message and is closed by a trailing quote
            val bodyText = e.message!!.substringAfter("Text: \"", bodyStr)
            // Drops the closing quote: if the message ends with Text: "{"ok":false}", bodyText is
            // {"ok":false}" and bodyStr becomes {"ok":false}.
            bodyStr = bodyText.substring(0, bodyText.length - 1)
            e.response
        }
        val call = response.call
        val elapsedMs = DateTimeUtils.currentTimeMillis() - startMs

        // The stream is read only when no body was recovered from an exception, so the body is
        // read at most once on each path.
        if (bodyStr.isEmpty()) {
            bodyStr = call.response.content.toInputStream().reader().readText()
        }

        // Returning here skips both the debug file and all logging, but the caller still gets the
        // body.
        if ((hideNotFoundErrorLogs && call.response.status == HttpStatusCode.NotFound) || hideAllLogs) {
            return Pair(call, bodyStr)
        }
        // With a debug directory, the full unredacted exchange is logged and a line of the form
        // "path | body" is appended to http.out. A failure here is only logged, so the call still
        // returns.
        if (debugOutputDir != null) {
            try {
                // N.B.: this is different from the branch below, in that it's designed for saving API responses to a file
                // and the other is for using redacted logging through the .sanitizedDebug extension
                logger.debug("""${call.request.describe()}
${call.response.status}
${elapsedMs}ms
$bodyStr""")
                val outFile = File(debugOutputDir, "http.out")
                outFile.appendText("${call.request.url.encodedPath} | $bodyStr")
                outFile.appendText("\n")
                logger.debug("wrote to ${outFile.absolutePath}")
            } catch (e: Exception) {
                logger.error(e.message, e)
            }
        } else if (!skipLogFiltering) {
            logger.sanitizedDebug("""${call.request.describe()}
${call.response.status}
${elapsedMs}ms
$bodyStr""")
        }
        return Pair(call, bodyStr)
    }

    fun checkResponse(clientCall: HttpClientCall, errorMsg: String, bodyStr: String) {
        // Any status of 300 or above fails, redirects included: 204 passes, while 301 and 404 both
        // throw with the body and status code.
        if (clientCall.response.status.value >= 300) {
            throw VaultApiError(errorMsg, bodyStr, clientCall.response.status.value)
        }
    }
}
