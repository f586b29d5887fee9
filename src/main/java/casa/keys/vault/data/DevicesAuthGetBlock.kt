/*
 * Performs one authenticated HTTP call and reports the result through the onSuccess and onFailure
 * callbacks given at construction. run first builds a bearer Authorization header under the
 * client's refresh mutex, refreshing the API token with the stored refresh token when needed. It
 * then sends the request with that header. Responses below 300 are decoded off the main thread and
 * handed to onSuccess on Dispatchers.Main, while the app controller handles 502, 503 and most 401s
 * instead of the callbacks.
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
 * respClazz chooses between raw bytes, when it is ByteArray::class, and parser deserialization of
 * the response body.
 */
internal class DevicesAuthGetBlock(private val client: HttpClient,
                                   private val httpMethod: HttpMethod,
                                   private val url: String,
                                   private val outgoingContent: OutgoingContent,
                                   private val onSuccess: (Any?) -> Unit,
                                   private val onFailure: (Exception) -> Unit,
                                   private val respClazz: KClass<*>) {

    /**
     * A message containing 423 becomes NetworkError(423, message) and goes to onFailure on the
     * current thread, while every other exception is posted unchanged to onFailure on
     * Dispatchers.Main.
     */
    private fun locallyFailure(e: Exception) {
        val message = e.message
        if (message != null && message.contains("423")) {
            onFailure(Repository.NetworkError(423, e.message ?: ""))

        } else {
            client.coroutineScope.launch(Dispatchers.Main) {
                onFailure(e)
            }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    suspend fun run() {
        // The mutex serializes token checks and refreshes across concurrent calls, so tokens saved
        // by one refresh are seen by the next waiter. A null mutex skips the block and leaves
        // headers null.
        val headers: Map<String, String>? = client.refreshTokenMutex?.withLock {
            val apiAuthToken = client.apiAuthToken
            // A null expiry, like an expired one, sends the token down the refresh branch.
            val validUntil = if (apiAuthToken != null) getDate(apiAuthToken, client.parser) else null
            if (apiAuthToken.isNullOrBlank()) {
                null
            } else if (validUntil != null && validUntil.isAfter(DateTime.now())) {
                mapOf("Authorization" to "Bearer $apiAuthToken")
            } else {
                // token has no expiration date or has expired
                if (client.safeStore.get("refresh_token") == null) {
                    // Without a refresh token the current token is still sent, and the server
                    // accepts or rejects it.
                    mapOf("Authorization" to "Bearer $apiAuthToken")
                } else {
                    try {
                        val refreshTokenStr = client.safeStore.get("refresh_token")
                        val refreshTokenParts = refreshTokenStr?.let { getDateAndUserId(it) }
                        // With no parts, the epoch DateTime(0) is used, which always counts as
                        // expired.
                        val refreshTokenDate = refreshTokenParts?.first ?: DateTime(0)
                        // minus(1000) subtracts one second, so an expiry 500 ms from now becomes
                        // 500 ms ago and is treated as expired.
                        if (refreshTokenDate.minus(1000).isBeforeNow) {
                            // refresh token is expired
                            HttpClient.logger.error("cannot refresh token.  refresh token date=$refreshTokenDate")
                            null
                        } else {
                            // refresh token is still valid.  Try one more time
                            HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
                            val (code, resp) = client.execCall(HttpMethod.Post, client.refreshTokenUrl, null,
                                    TextContent(client.parser.serialize(mapOf("refreshToken" to refreshTokenStr)), ContentType.Application.Json))
                            // A refresh status of 300 or more, or any exception, yields null
                            // headers.
                            if (code < 300) {
                                val authTokens = client.parser.deserialize(resp, AuthTokens::class) as AuthTokens
                                authTokens.token?.let { client.safeStore.save("auth_token", it) }
                                authTokens.refreshToken?.let {client.safeStore.save("refresh_token", it) }
                                mapOf("Authorization" to "Bearer ${authTokens.token}")
                            } else {
                                null
                            }
                        }
                    } catch (e: Exception) {
                        HttpClient.logger.error(e.safeMessage, e)
                        null
                    }
                }
            }
        }

        // No request is sent without a header. Offline mode and a locked device each hand
        // onFailure to a helper on Main, and otherwise the app restarts with no callback called.
        if (headers == null) {
            if (client.repository.getBoolean("offline_mode") == true) {
                HttpClient.logger.warn("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")
                client.coroutineScope.launch(Dispatchers.Main) {
                    deliverOffline(onFailure)
                }
            } else if (client.machine.isLocked) {
                HttpClient.logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
                client.coroutineScope.launch(Dispatchers.Main) {
                    deliverLocked(onFailure)
                }

            } else {
                HttpClient.logger.error("there was no api key for an authCall($url), invalidating state and restarting to splash, apiToken present: ${client.apiAuthToken != null}, refreshToken present: ${client.safeStore.get("refresh_token") != null}", Throwable())
                client.appController.invalidateAndRestart()
            }
            return
        }
        try {
            val (code, resp) = client.execCall(httpMethod, url, headers, outgoingContent)
            if (code < 300) {
                // Only parsing runs on Default, and each callback hops back to Main.
                client.coroutineScope.launch(Dispatchers.Default) {
                    if (respClazz == ByteArray::class) {
                        val bytes = resp.toByteArray()
                        client.coroutineScope.launch(Dispatchers.Main) {
                            onSuccess(bytes)
                        }
                    } else {
                        try {
                            val respObj = client.parser.deserialize(resp, respClazz)

                            client.coroutineScope.launch(Dispatchers.Main) {
                                onSuccess(respObj)
                            }
                        } catch (e: Exception) {
                            HttpClient.logger.error("unable to parse response for call $url:", e)
                            client.coroutineScope.launch(Dispatchers.Main) {
                                onFailure(e)
                            }
                        }
                    }
                }
            } else if (code == 401
                    && !(resp.contains("Incorrect account email or password")
                            || resp.contains("email-validation-error")
                            || resp.contains("otp-required")
                            || resp.contains("otp-invalid"))) {
                // Only a 401 whose body has none of the four login or OTP markers restarts the
                // app. One with a marker falls through to onFailure.
                HttpClient.logger.error("jwt expired or invalid, restarting app")
                client.appController.invalidateAndRestart()

            } else if (code == 503 || code == 502) {
                HttpClient.logger.error("received $code, show maintenance screen")
                // Neither callback is called here.
                client.appController.showMaintenanceWindow()

            } else {
                client.coroutineScope.launch(Dispatchers.Main) {
                    onFailure(Repository.NetworkError(code, resp))
                }
            }
        } catch (e: Exception) {
            locallyFailure(e)
        }
    }
}
