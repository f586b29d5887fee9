/*
 * Performs one authenticated HTTP call and routes its outcome to callbacks. run first gets a
 * Bearer header while holding the client's refresh-token mutex, refreshing the access token when
 * its date has passed, then sends the request through the client. Success bodies are parsed on the
 * Default dispatcher, and most failures reach onFailure on Main. A 401 without a login-error
 * marker, or a missing token when not offline and not locked, invalidates and restarts the app,
 * while 502 and 503 open the maintenance window.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository
import casa.keys.vault.safeMessage
import casa.keys.vault.model.AuthTokens
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.joda.time.DateTime
import kotlin.reflect.KClass

/**
 * onSuccess and onFailure receive untyped results, and respClazz picks the type that parseResponse
 * builds from a successful body.
 */
class PostMobileDeviceDoAuthPost(
    private val client: HttpClient,
    private val method: HttpMethod,
    private val url: String,
    private val content: OutgoingContent,
    private val onSuccess: (result: Any?) -> Unit,
    private val onFailure: (result: Any?) -> Unit,
    private val respClazz: KClass<*>
    )
{

    suspend fun run() {
        val headers = try {
            // The lock lets only one caller at a time read or refresh tokens; if the mutex is
            // null, the safe call skips the block and headers becomes null.
            client.refreshTokenMutex?.withLock() {
                authHeaders()
            }
        } catch (e: Exception) {
            reportFailure(e)
            return
        }

        // Null here means no usable token: none stored, the refresh token is expired or
        // unparsable, the refresh call returned 300 or more, or there is no mutex.
        if(headers == null) {
            // A missing setting compares unequal to true, so it counts as online.
            if(client.repository.getBoolean("offline_mode")==true) {
                HttpClient.logger.warn("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")
                client.coroutineScope.launch(Dispatchers.Main) {
                    deliverOffline(onFailure)
                }
            } else if(client.machine.isLocked) {
                HttpClient.logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
                client.coroutineScope.launch(Dispatchers.Main) {
                    deliverLocked(onFailure)
                }
            } else {
                HttpClient.logger.error("there was no api key for an authCall($url), invalidating state and restarting to splash, apiToken: ${client.apiAuthToken?.let { "[redacted]" }}, refreshToken: ${client.safeStore.get(
                    "refresh_token")?.let { "[redacted]" }}", Throwable())
                client.appController.invalidateAndRestart()
            }
            return
        }

        // execCall yields a pair of status code and response body, read below as first and second.
        val callResult = try {
            client.execCall(method, url, headers, content)
        }
        catch (e: Exception) {
            reportFailure(e)
            return
        }

        try {

            val responseCode = callResult.first
            val respStr = callResult.second

            // Every code below 300, such as 200 or 204, counts as success.
            if(responseCode < 300) {
                client.coroutineScope.launch(Dispatchers.Default) {
                    client.parseResponse(respStr, respClazz, url, onSuccess, onFailure)
                }
            } else if(
                responseCode == 401 &&
                !respStr.contains("Incorrect account email or password") &&
                !respStr.contains("email-validation-error") &&
                !respStr.contains("otp-required") &&
                !respStr.contains("otp-invalid")
            ) {
                // A 401 whose body has none of the four login-error markers is treated as a bad
                // token; a 401 containing "otp-required" falls through to the last branch and
                // reaches onFailure.
                HttpClient.logger.error("jwt expired or invalid, restarting app")
                client.appController.invalidateAndRestart()
            } else if(responseCode==503 || responseCode==502) {
                HttpClient.logger.error("received $responseCode, show maintenance screen")
                client.appController.showMaintenanceWindow()
            } else {

                client.coroutineScope.launch(Dispatchers.Main) {
                    deliverNetworkError(onFailure, responseCode, respStr)
                }

            }
        } catch (e: Exception) {
            reportFailure(e)
        }
    }

    /**
     * Returns a Bearer header map, or null when no token can be supplied; exceptions from the
     * refresh call are logged and rethrown.
     */
    private suspend fun authHeaders(
    ): Map<String, String>? {

        val authToken = client.apiAuthToken
        val tokenParsedDate = authToken?.let { getDate(it, client.parser) }

        // A null or blank token gives null even when a refresh token is stored.
        if(authToken == null || authToken.isBlank()) return null

        // A token whose date getDate cannot parse is treated as expired.
        if(tokenParsedDate!=null && tokenParsedDate.isAfter(DateTime.now())) { //not expired
            return mapOf("Authorization" to "Bearer $authToken")
        }

        // With no stored refresh token, the expired token is still sent, so the server decides and
        // a 401 leads to a restart.
        val refreshTokenStr = client.safeStore.get("refresh_token") ?: return mapOf("Authorization" to "Bearer $authToken")

        try {

            val refreshToken = client.safeStore.get("refresh_token")
            val refreshParsedAuth = refreshToken?.let { getDateAndUserId(it) }
            val refreshParsedDate = refreshParsedAuth?.first?:DateTime(0L)

            // minus(1000) takes 1000 ms; an unparsable refresh token gives DateTime(0), which is
            // before now, so no refresh is attempted.
            if(refreshParsedDate.minus(1000).isBeforeNow()) {
                HttpClient.logger.error("cannot refresh token.  refresh token str=[redacted], refreshtoken date=$refreshParsedDate")
                return null
            } else {

                HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")

                val refreshTokenUrl = client.refreshTokenUrl

                // The refresh request carries no headers and sends the refresh token as a JSON
                // object under the key "refreshToken".
                val resultPair = client.execCall(
                    HttpMethod.Post,
                    url = refreshTokenUrl,
                    headers = null,
                    content = TextContent(
                        client.parser.serialize(mapOf("refreshToken" to refreshToken)),
                        ContentType.Application.Json
                    )
                )

                // A refresh reply of 300 or more gives null, which sends run down the no-key path.
                return if(resultPair.first >= 300) {
                    null
                } else {

                    val authTokens = client.parser.deserialize(resultPair.second, AuthTokens::class) as AuthTokens

                    // Each token is saved only when the reply carries it, so a missing
                    // refreshToken keeps the stored one.
                    authTokens.token?.let { client.safeStore.save("auth_token", it) }
                    authTokens.refreshToken?.let { client.safeStore.save("refresh_token", it) }

                    return mapOf("Authorization" to "Bearer ${authTokens.token}")

                }
            }
        } catch (e : Exception) {// log and pass the error on
            HttpClient.logger.error(e.safeMessage, e)
            throw e
        }

    }

    /**
     * A message containing "423" is delivered at once on the current coroutine as
     * NetworkError(423, message); any other exception goes to onFailure on Main through
     * deliverException.
     */
    private fun reportFailure(e: Exception) {
        if(e.message?.contains("423")==true) {
            onFailure(Repository.NetworkError(423, e.message?:""))
        } else {
            client.coroutineScope.launch(Dispatchers.Main) {
                deliverException(onFailure, e)
            }
        }
    }

}
