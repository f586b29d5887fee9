/*
 * Sends one authenticated HTTP request and routes its outcome to the success or failure callback.
 * Invoking it first builds a bearer header while holding the client's refresh mutex, so concurrent
 * callers do not refresh at the same time; an expired access token is renewed with the stored
 * refresh token and the new pair is saved. With no header, offline or locked devices get a failure
 * callback, and anything else invalidates state and restarts the app. With a header the call runs;
 * 2xx bodies are parsed on a background dispatcher, while 401, 502/503 and other codes lead to a
 * restart, the maintenance screen or onFailure on the main dispatcher.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository
import casa.keys.vault.safeMessage
import casa.keys.vault.model.AuthTokens

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent

import kotlin.reflect.KClass

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

import org.joda.time.DateTime

class AuthGetCacheRequest(
    private val client: HttpClient,
    private val httpMethod: HttpMethod,
    private val url: String,
    private val outgoingContent: OutgoingContent?,
    private val onSuccess: (Any) -> Unit,
    private val onFailure: (Any) -> Unit,
    private val respClazz: KClass<*>
) {
    /**
     * Either reports a failure, restarts the app or performs the request; the callbacks run in
     * coroutines on the client's scope, so this can return before they fire.
     */
    suspend operator fun invoke() {
        // without a mutex there is no auth header at all
        val authMap: Map<String, String>? =
            client.refreshTokenMutex?.withLock { authMapWithRefresh() }

        // A null map also results from a failed or refused token refresh, not only from an absent
        // token.
        if (authMap == null) {
            when {
                client.repository.getBoolean("offline_mode") == true -> {
                    HttpClient.logger.warn("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")
                    client.coroutineScope.launch(Dispatchers.Main) {
                        deliverOffline(onFailure)
                    }
                }

                client.machine.isLocked -> {
                    HttpClient.logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
                    client.coroutineScope.launch(Dispatchers.Main) {
                        deliverLocked(onFailure)
                    }
                }

                else -> {
                    HttpClient.logger.error(
                        "there was no api key for an authCall($url), invalidating state and restarting to splash, apiToken present: ${client.apiAuthToken != null}, refreshToken present: ${
                            client.safeStore.get(
                                "refresh_token"
                            ) != null
                        }", Throwable()
                    )
                    // Reached when online and unlocked but no usable token exists, so the session
                    // is treated as lost.
                    client.appController.invalidateAndRestart()
                }
            }
        } else {
            try {
                // execCall yields the status code paired with the raw body text.
                val (code, responseBody) = client.execCall(
                    httpMethod,
                    url,
                    authMap,
                    outgoingContent
                )

                // Any code below 300 counts as success, so a 204 or 3xx-free redirect still goes
                // to parsing.
                if (code < 300) {
                    client.coroutineScope.launch(Dispatchers.Default) {
                        client.parseResponse(responseBody, respClazz, url, onSuccess, onFailure)
                    }
                } else {
                    when {
                        // A 401 is treated as an expired session only if the body carries none of
                        // these login or OTP markers; those login-related 401s fall through to
                        // onFailure.
                        code == 401 &&
                                !responseBody.contains("Incorrect account email or password") &&
                                !responseBody.contains("email-validation-error") &&
                                !responseBody.contains("otp-required") &&
                                !responseBody.contains("otp-invalid") -> {
                            HttpClient.logger.error("jwt expired or invalid, restarting app")
                            client.appController.invalidateAndRestart()
                        }

                        // Gateway errors show the maintenance screen and deliver nothing to either
                        // callback.
                        code == 503 || code == 502 -> {
                            HttpClient.logger.error("received $code, show maintenance screen")
                            client.appController.showMaintenanceWindow()
                        }

                        else -> {
                            client.coroutineScope.launch(Dispatchers.Main) {
                                deliverNetworkError(onFailure, code, responseBody)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                when {
                    // An exception whose message mentions 423 is turned into a NetworkError with
                    // code 423 and that message.
                    e.message?.contains("423") == true -> {
                        onFailure(Repository.NetworkError(423, e.message ?: ""))
                    }

                    else -> client.coroutineScope.launch(Dispatchers.Main) {
                        notifyException(onFailure, e)
                    }
                }
            }
        }
    }

    /**
     * Returns null for a missing or blank token. A token whose expiry is unreadable or not in the
     * future counts as expired, and a stored refresh token triggers a refresh.
     */
    private suspend fun authMapWithRefresh(): Map<String, String>? {
        val apiAuthToken: String? = client.apiAuthToken
        val expDate: DateTime? = apiAuthToken?.let { getDate(it, client.parser) }

        val isExpired = apiAuthToken != null && apiAuthToken.isNotBlank() &&
                (expDate == null || !expDate.isAfter(DateTime.now()))

        if (isExpired) {
            val refreshStr = client.safeStore.get("refresh_token")

            return if (refreshStr != null) {
                refreshAuthMap()
            } else {
                // With no refresh token, the expired token is still sent as the header.
                mapOf("Authorization" to "Bearer $apiAuthToken")
            }
        } else if (apiAuthToken == null || apiAuthToken.isBlank()) {
            return null
        } else {
            return mapOf("Authorization" to "Bearer $apiAuthToken")
        }
    }

    /**
     * Returns null on any failure, including exceptions, so the caller takes its no-header path.
     */
    private suspend fun refreshAuthMap(): Map<String, String>? {
        try {
            val refreshStr = client.safeStore.get("refresh_token")
            // A missing or unreadable refresh date becomes epoch 0, which always fails the check
            // below.
            val expDate = refreshStr?.let { getDateAndUserId(it) }?.first ?: DateTime(0L)

            // The refresh token needs more than one second of validity left; one expiring 500 ms
            // from now gives a date 500 ms in the past and is rejected.
            if (expDate.minus(1000).isAfterNow) {
                HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
                // The refresh request carries no auth header, only the refresh token as a JSON
                // body.
                val refreshCall = client.execCall(
                    HttpMethod.Post,
                    client.refreshTokenUrl,
                    null,
                    TextContent(
                        client.parser.serialize(mapOf("refreshToken" to refreshStr)),
                        contentType = ContentType.Application.Json
                    )
                )

                val resp = refreshCall.second
                val code = refreshCall.first

                // Both new tokens are saved before the header is returned, so later requests read
                // the renewed values.
                if (code < 300) {
                    val authTokens = client.parser.deserialize(resp, AuthTokens::class) as AuthTokens
                    authTokens.token?.let { token ->
                        client.safeStore.save("auth_token", token)
                    }
                    authTokens.refreshToken?.let { refreshToken ->
                        client.safeStore.save(
                            "refresh_token",
                            refreshToken
                        )
                    }
                    return mapOf("Authorization" to "Bearer ${authTokens.token}")
                } else {
                    return null
                }
            } else {
                HttpClient.logger.error("cannot refresh token.  refreshtoken date=$expDate")
                return null
            }
        } catch (e: Exception) {
            HttpClient.logger.error(e.safeMessage, e)
            return null
        }
    }
}
