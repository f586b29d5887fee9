/*
 * Sends one authenticated HTTP request and reports its outcome through the success and failure
 * callbacks. While holding the client's refresh mutex, it builds a bearer header from the stored
 * API token. If that token's date has passed, it first trades the stored refresh token for new
 * tokens. With no header it fails or restarts the app. With one, it sends the request and maps the
 * status to parsing, restart, the maintenance screen or failure.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository
import casa.keys.vault.safeMessage
import casa.keys.vault.model.AuthTokens
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.joda.time.DateTime
import kotlin.reflect.KClass

class CurrentDeviceKeysCall(private val client: HttpClient,
                            private val httpMethod: HttpMethod,
                            private val url: String,
                            private val outgoingContent: OutgoingContent,
                            private val onSuccess: (Any) -> Unit,
                            private val onFailure: (Any) -> Unit,
                            private val respClazz: KClass<*>) {

    /**
     * Runs on the caller's coroutine, but most callbacks are posted to client.coroutineScope
     * rather than invoked inline.
     */
    suspend fun execute(scope: CoroutineScope) {
        var headers: Map<String, String>? = null
        // If refreshTokenMutex is null the block is skipped, headers stays null and the no-token
        // path below is taken. Holding the lock keeps concurrent calls from refreshing at once.
        client.refreshTokenMutex?.withLock {
            headers = run {

                var hs: Map<String, String>? = null

                // A null or blank API token leaves hs null, so the request is never sent.
                val apiTokenCopy = client.apiAuthToken
                val date = apiTokenCopy?.let { getDate(it, client.parser) }
                if (apiTokenCopy != null && apiTokenCopy.isNotBlank()) {
                    val now = DateTime.now()
                    // A token whose date could not be read takes the expired path.
                    if (date != null && date.isAfter(now)) {
                        //token not expired, use it
                        hs = mapOf("Authorization" to "Bearer $apiTokenCopy")

                    } else {
                        // With no refresh token stored, the possibly expired token is sent anyway.
                        if (client.safeStore.get("refresh_token") == null) {
                            hs = mapOf("Authorization" to "Bearer $apiTokenCopy")

                        } else {
                            try {
                                val refreshTokenStr = client.safeStore.get("refresh_token")
                                // Only the first element of the pair, the expiry date, is used
                                // here.
                                val refreshTokenStrDate = refreshTokenStr?.let { getDateAndUserId(it) }
                                val other = refreshTokenStrDate?.first
                                val refTokenExp = other ?: DateTime(0)
                                // Example: a refresh date of 12:00:10 becomes 12:00:09 and allows
                                // a refresh only while the clock is before it.
                                val fiveSecondsFromNow = refTokenExp.minus(1000)
                                // Refresh happens only when the stored refresh-token date, less
                                // one second, is still ahead, or when that date is missing.
                                if (other == null || fiveSecondsFromNow.isAfterNow) {
                                    HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")

                                    val postObj = client.parser.serialize(mapOf("refreshToken" to refreshTokenStr))
                                    // The refresh request carries no auth headers. The result is
                                    // read as a status code and a body string.
                                    val refreshCall = client.execCall(HttpMethod.Post,
                                            client.refreshTokenUrl,
                                            null,
                                            TextContent(postObj, ContentType.Application.Json))

                                    val status = refreshCall.first
                                    // A status of 300 or more leaves hs null, so the request falls
                                    // into the no-token handling.
                                    if (status < 300) {
                                        val authToken = client.parser.deserialize(refreshCall.second, AuthTokens::class) as AuthTokens

                                        // Each token is stored only when present, so a response
                                        // without a new refresh token keeps the old one.
                                        authToken.token?.let { client.safeStore.save("auth_token", it) }
                                        authToken.refreshToken?.let { client.safeStore.save("refresh_token", it) }

                                        hs = mapOf("Authorization" to "Bearer ${authToken.token}")
                                    }

                                } else {
                                    HttpClient.logger.error("cannot refresh token.  refreshtoken date=$refTokenExp")
                                }
                            } catch (ex: Exception) {
                                // Any failure while refreshing sends the expired token, and the
                                // server's response decides what happens.
                                HttpClient.logger.error(ex.safeMessage, ex)
                                hs = mapOf("Authorization" to "Bearer $apiTokenCopy")
                            }
                        }
                    }
                }

                // The block's value becomes headers; null means no usable authorization.
                hs
            }
        }


        // Cases are checked in order: offline mode fails quietly, a locked device fails with "not
        // logged in", and anything else restarts the app.
        if (headers == null) {
            // no token, bail out
            if(client.repository.getBoolean("offline_mode") == true) {
                HttpClient.logger.warn ("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")
                // Failures use status 0 and are delivered on the Main dispatcher.
                client.coroutineScope.launch(Dispatchers.Main){
                    onFailure(Repository.NetworkError(0, "there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure"))
                }
                return
            }

            if (client.machine.isLocked) {
                HttpClient.logger.warn ("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
                client.coroutineScope.launch(Dispatchers.Main) {
                    onFailure(Repository.NetworkError(0, "not logged in"))
                }
                return
            }

            // The fresh Throwable only puts a stack trace in the log.
            HttpClient.logger.error ("there was no api key for an authCall($url), invalidating state and restarting to splash", Throwable())
            client.appController.invalidateAndRestart()
            return
        }

        val m = httpMethod
        val u = url
        val h = headers
        val b = outgoingContent
        try {
            val r = client.execCall(m, u, h, b)

            val statusCode = r.first

            val result = r.second

            // Any status below 300 is parsed on the Default dispatcher, with both callbacks handed
            // to parseResponse.
            if (statusCode < 300) {

                client.coroutineScope.launch(Dispatchers.Default) {
                    client.parseResponse(result, respClazz, url, onSuccess, onFailure)
                }

            } else if (statusCode == 401 && (
                            (!result.contains("Incorrect account email or password"))
                                    && (!result.contains("email-validation-error"))
                                    && (!result.contains("otp-required"))
                                    && (!result.contains("otp-invalid")))
            ) {

                // A 401 is a session failure unless the body carries one of the login markers. For
                // example, a 401 containing "otp-required" reaches onFailure as a
                // NetworkError(401).
                HttpClient.logger.error("jwt expired or invalid, restarting app")
                client.appController.invalidateAndRestart()
                return

            } else if (statusCode == 503 || statusCode == 502) {

                // Neither callback is invoked for 502 or 503.
                HttpClient.logger.error("received $statusCode, show maintenance screen")
                client.appController.showMaintenanceWindow()
                return

            } else {

                // Other statuses, such as 404, become a NetworkError holding the status, endpoint
                // and body.
                client.coroutineScope.launch(Dispatchers.Main) {
                    val networkError = Repository.NetworkError(statusCode, "status=$statusCode, endpoint=$url, $result")
                    onFailure(networkError)
                }

            }

        } catch(e:Exception) {
            // An exception whose message contains "423" calls onFailure directly on the current
            // coroutine. Every other exception is passed unchanged on Main.
            if(e.message?.contains("423") == true) {
                onFailure(Repository.NetworkError(423, e.message?:""))
            } else {
                client.coroutineScope.launch(Dispatchers.Main) {
                    onFailure(e)
                }
            }
        }

    }
}
