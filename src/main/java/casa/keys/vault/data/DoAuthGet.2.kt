package casa.keys.vault.data

import casa.keys.vault.Repository
import casa.keys.vault.getSafeMessage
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

/**
 * Sends an authenticated request; results reach callers only through onSuccess or onFailure, never
 * a return value.
 */
suspend fun doAuthGet(
    client: HttpClient,
    method: HttpMethod,
    url: String,
    content: OutgoingContent?,
    onSuccess: (Any) -> Unit,
    onFailure: (Repository.NetworkError) -> Unit,
    respClazz: KClass<*>
) {
    // Token check and refresh run under refreshTokenMutex so concurrent calls don't refresh at
    // once; a null mutex leaves authHeaders null.
    val authHeaders = client.refreshTokenMutex?.withLock {
        var apiAuthToken = client.apiAuthToken
        val tokenDate = apiAuthToken?.let { getDate(it, client.parser) }

        if (!apiAuthToken.isNullOrBlank()) {
            // A token whose date can't be parsed is treated as expired.
            if (tokenDate == null || !tokenDate.isAfter(DateTime.now())) {
                if (client.safeStore["refresh_token"] != null) {
                    try {
                        var refreshToken = client.safeStore["refresh_token"]
                        // A missing or unparseable refresh-token date falls back to the epoch.
                        val expiresAt = refreshToken?.let { getDateAndUserId(it)?.first } ?: DateTime(0L)
                        if (expiresAt.minus(1000).isBeforeNow) {
                            HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
                            // exchange the refresh token for new tokens
                            val refreshResp = client.execCall(
                                HttpMethod.Post,
                                client.refreshTokenUrl,
                                headers = null,
                                content = TextContent(
                                    client.parser.serialize(mapOf("refreshToken" to refreshToken)),
                                    ContentType.Application.Json
                                )
                            )

                            // Any non-success status yields null headers and takes the no-token
                            // path below.
                            if (refreshResp.first < 300) {
                                val tokens = client.parser.deserialize(refreshResp.second, AuthTokens::class) as AuthTokens
                                if (tokens.token != null) {
                                    // Only tokens present in the response replace stored ones;
                                    // absent fields keep the old values.
                                    client.safeStore.save("auth_token", tokens.token!!)
                                }
                                if (tokens.refreshToken != null) {
                                    client.safeStore.save("refresh_token", tokens.refreshToken!!)
                                }
                                mutableMapOf("Authorization" to "Bearer " + tokens.token)
                            } else {
                                null
                            }
                        } else {
                            HttpClient.logger.error("cannot refresh token.  refreshtoken date=$expiresAt")
                            null
                        }
                    } catch (e: Exception) {
                        // Any refresh error is logged and yields null headers instead of
                        // propagating.
                        HttpClient.logger.error(getSafeMessage(e), e)
                        null
                    }
                } else {
                    // no refresh token available, keep using the current api token
                    mutableMapOf("Authorization" to "Bearer " + apiAuthToken)
                }
            } else {
                mutableMapOf("Authorization" to "Bearer " + apiAuthToken)
            }
        } else {
            null
        }
    }

    // Order matters: offline mode is checked first, then a locked device, and only then is state
    // invalidated.
    if (authHeaders == null) {
        if (client.repository.getBoolean("offline_mode") == true) {
            HttpClient.logger.warn("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")
            client.coroutineScope.launch(Dispatchers.Main) {
                onFailure(Repository.NetworkError(0, "offline_mode"))
            }
        } else if (client.machine.isLocked()) {
            HttpClient.logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")

            client.coroutineScope.launch(Dispatchers.Main) {
                // 423 lets callers tell a locked device apart from lost credentials.
                onFailure(Repository.NetworkError(423, "device-locked"))
            }
        } else {
            HttpClient.logger.error(
                "there was no api key for an authCall($url), invalidating state and restarting to splash, apiToken present: ${client.apiAuthToken != null}, refreshToken present: ${client.safeStore["refresh_token"] != null}",
                Throwable()
            )
            client.appController.invalidateAndRestart()
        }
    } else {
        try {
            val (responseCode, body) = client.execCall(method, url, headers = authHeaders, content)

            if (responseCode < 300) {
                // The response body is turned into respClazz off the main thread.
                client.coroutineScope.launch(Dispatchers.Default) {
                    deliverAuthResponse(client, body, respClazz, url, onSuccess, onFailure)
                }
            } else if (responseCode == 401 && !body.contains("Incorrect account email or password")
                && !body.contains("email-validation-error")
                && !body.contains("otp-required")
                && !body.contains("otp-invalid")
            ) {
                HttpClient.logger.error("jwt expired or invalid, restarting app")

                client.appController.invalidateAndRestart()
            } else {
                // 502 and 503 show the maintenance window and never call onFailure.
                if (responseCode == 503 || responseCode == 502) {
                    HttpClient.logger.error("received $responseCode, show maintenance screen")
                    client.appController.showMaintenanceWindow()
                } else {
                    client.coroutineScope.launch(Dispatchers.Main) {
                        deliverHttpError(onFailure, responseCode, body)
                    }
                }
            }
        } catch (e: Exception) {
            // An exception message containing "423" is reported as a lock error.
            if (e.message?.contains("423") == true) {
                onFailure(Repository.NetworkError(423, e.message ?: ""))
            } else {
                client.coroutineScope.launch(Dispatchers.Main) {
                    deliverException(onFailure, e)
                }
            }
        }
    }
}
