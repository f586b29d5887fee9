/*
 * Runs one authenticated HTTP call as a suspendable action. Under the client's refresh mutex it
 * builds a Bearer header, first renewing the api token through the refresh endpoint when the
 * stored one has expired, and then executes the call. Missing credentials lead to an offline or
 * locked-device failure callback, or else to invalidating state and restarting the app. Bodies
 * with status below 300 are parsed on the Default dispatcher. A 401 restarts the app, 502/503
 * opens the maintenance window, and other statuses or exceptions reach onFailure, mostly on the
 * Main dispatcher.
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
 * respClazz is the type parseResponse deserialises a successful body into before onSuccess
 * receives it.
 */
class WalletGroupAuthRequest(
        private val client: HttpClient,
        private val httpMethod: HttpMethod,
        private val url: String,
        private val outgoingContent: OutgoingContent,
        private val onSuccess: (Any?) -> Unit,
        private val onFailure: (Any?) -> Unit,
        private val respClazz: KClass<*>
) : suspend () -> Unit {

    override suspend fun invoke() {
        // If refreshTokenMutex is null, the safe call yields null and the request takes the
        // no-credentials path. Holding the lock means only one request at a time reads or rotates
        // the stored tokens.
        val auth: Map<String, String>? = client.refreshTokenMutex?.withLock { refreshedAuthorization() }

        if (auth == null) {
            // Offline mode and a locked device are checked before the restart, so neither case
            // logs the user out.
            if (client.repository.getBoolean("offline_mode") == true) {
                HttpClient.logger.warn("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")
                client.coroutineScope.launch(Dispatchers.Main) {
                    deliverOffline(onFailure)
                }
                return
            }

            if (client.machine.isLocked) {
                HttpClient.logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
                client.coroutineScope.launch(Dispatchers.Main) {
                    deliverLocked(onFailure)
                }
                return
            }

            HttpClient.logger.error("there was no api key for an authCall($url), invalidating state and restarting to splash, apiToken present: ${client.apiAuthToken != null}, refreshToken present: ${client.safeStore.get("refresh_token") != null}", Throwable())
            client.appController.invalidateAndRestart()
            return
        }

        try {
            val (status, jsonStr) = client.execCall(httpMethod, url, auth, outgoingContent)

            // A 401 whose body carries one of the listed login or OTP markers skips the restart
            // and reaches the generic failure branch.
            if (status < 300) {
                client.coroutineScope.launch(Dispatchers.Default) {
                    client.parseResponse(jsonStr, respClazz, url, onSuccess, onFailure)
                }
            } else if (status == 401 && !jsonStr.contains("Incorrect account email or password") && !jsonStr.contains("email-validation-error") && !jsonStr.contains("otp-required") && !jsonStr.contains("otp-invalid")) {
                HttpClient.logger.error("jwt expired or invalid, restarting app")
                client.appController.invalidateAndRestart()
            } else if (status == 503 || status == 502) {
                HttpClient.logger.error("received $status, show maintenance screen")
                client.appController.showMaintenanceWindow()
            } else {
                client.coroutineScope.launch(Dispatchers.Main) {
                    deliverNetworkError(onFailure, status, jsonStr)
                }
            }
        } catch (e: Exception) {
            // Failures thrown by execCall land here. Exceptions thrown inside the launched parse
            // coroutine do not.
            handleFailure(e)
        }
    }

    // Builds the Authorization header, refreshing the api token first when it has expired; null when no usable token is available.
    private suspend fun refreshedAuthorization(): Map<String, String>? {
        val authToken = client.apiAuthToken
        // getDate gets the expiration, so the header can reuse the token without a network call.
        val expirationDt = authToken?.let { getDate(it, client.parser) }
        if (authToken.isNullOrBlank()) return null

        if (expirationDt != null && expirationDt.isAfter(DateTime.now())) {
            return mapOf("Authorization" to "Bearer $authToken")
        } else if (client.safeStore.get("refresh_token") == null) {
            return mapOf("Authorization" to "Bearer $authToken")
        } else {
            try {
                val refreshToken = client.safeStore.get("refresh_token")

                // A missing or unreadable refresh token becomes DateTime(0), which always fails
                // the check below.
                val expiration = refreshToken?.let { getDateAndUserId(it) }?.first ?: DateTime(0)

                // At least one second of validity must remain. A refresh token expiring 500 ms
                // from now is rejected.
                if (expiration.minus(1000).isAfterNow) {
                    HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
                    // The refresh call carries no Authorization header. Only the refresh token in
                    // the JSON body identifies the session.
                    val (status, jsonStr) = client.execCall(
                        method = HttpMethod.Post,
                        url = client.refreshTokenUrl,
                        headers = null,
                        content = TextContent(
                            text = client.parser.serialize(
                                mapOf(
                                    "refreshToken" to refreshToken
                                )
                            ),
                            contentType = ContentType.Application.Json
                        )
                    )

                    // Each returned token overwrites its stored copy only when present, so a
                    // response without a new refresh token keeps the old one.
                    if (status < 300) {
                        val tokens = client.parser.deserialize(jsonStr, AuthTokens::class) as AuthTokens
                        tokens.token?.let {
                            client.safeStore.save("auth_token", it)
                        }
                        tokens.refreshToken?.let {
                            client.safeStore.save("refresh_token", it)
                        }

                        return mapOf("Authorization" to "Bearer ${tokens.token}")
                    } else {
                        // A refused refresh returns null, which sends invoke down its
                        // no-credentials path.
                        return null
                    }
                } else {
                    HttpClient.logger.error("cannot refresh token.  refreshtoken date=$expiration")
                    return null
                }
            } catch (e: Exception) {
                HttpClient.logger.error(e.safeMessage, e)
                return null
            }
        }
    }

    /**
     * A message containing "423" invokes onFailure directly on the current dispatcher. Every other
     * exception is delivered on Main.
     */
    private fun handleFailure(e: Exception) {
        if (e.message?.contains("423") == true) {
            onFailure.invoke(Repository.NetworkError(423, e.message ?: ""))
        } else {
            client.coroutineScope.launch(Dispatchers.Main) {
                deliverException(onFailure, e)
            }
        }
    }
}
