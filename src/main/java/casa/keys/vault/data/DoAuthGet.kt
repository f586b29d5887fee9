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

public suspend fun doAuthGet(client: HttpClient, method: HttpMethod, url: String, content: OutgoingContent?,
                                onSuccess: (Any?) -> Unit, onFailure: (Any?) -> Unit, respClazz: KClass<*>) {
    // Only one caller at a time can check or refresh tokens under this lock, so concurrent calls
    // do not each send the same refresh token. With no mutex, tokenMap is null and the no-token
    // branches below run.
    val tokenMap: Map<String, String>? = client.refreshTokenMutex?.withLock {
        val apiAuthToken = client.apiAuthToken
        val tokenDate: DateTime? = apiAuthToken?.let { getDate(it, client.parser) }

        // A blank token is treated like a missing one and yields no header.
        if (apiAuthToken != null && !apiAuthToken.isBlank()) {
            // if we have a token and its valid, or there is no refresh token, use the token as is
            if ((tokenDate?.isAfter(DateTime.now()) == true) || client.safeStore.get("refresh_token") == null) {
                mapOf("Authorization" to "Bearer $apiAuthToken")
            } else {
                // otherwise, the apiToken was expired but there is a refresh token, so try to use that
                // to get a new token
                try {
                    val refreshStr = client.safeStore.get("refresh_token")
                    // A missing or unreadable refresh date falls back to epoch 0, and 0 minus 1000
                    // ms is before now, so no refresh is attempted.
                    val refreshTokenDate = refreshStr?.let { getDateAndUserId(it) }?.first ?: DateTime(0L)
                    if (refreshTokenDate.minus(1000L).isAfterNow) {
                        HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
                        // The refresh request goes out with no Authorization header.
                        val (code, res) = client.execCall(
                            HttpMethod.Post, client.refreshTokenUrl, null,
                            TextContent(
                                client.parser.serialize(mapOf("refreshToken" to refreshStr)),
                                ContentType.Application.Json
                            )
                        )
                        // Any status below 300 counts as success, and the new tokens are saved
                        // before the header is built.
                        if (code < 300) {
                            val authTokens = client.parser.deserialize(res, AuthTokens::class) as AuthTokens
                            authTokens.token?.let { client.safeStore.save("auth_token", it) }
                            authTokens.refreshToken?.let { client.safeStore.save("refresh_token", it) }
                            mapOf("Authorization" to "Bearer ${authTokens.token}")
                        } else {
                            null
                        }
                    } else {
                        HttpClient.logger.error("cannot refresh token.  refreshtoken date=$refreshTokenDate")
                        null
                    }
                } catch (e: Exception) {
                    HttpClient.logger.error(e.safeMessage, e)
                    null
                }
            }
        } else {
            null
        }
    }

    // if we successfully retrieved a token from the above methods do the request
    // if we didnt get a token there might have been an error in the response, or there
    // might just have not been a refresh token if the api is just on a locked device
    if (tokenMap != null) {
        try {
            val response = client.execCall(method, url, tokenMap, content)
            if (response.first < 300) {
                // Decoding runs off the main thread, while the failure callbacks below are posted
                // to Main.
                client.coroutineScope.launch(Dispatchers.Default) {
                    client.parseResponse(response.second, respClazz, url, onSuccess, onFailure)
                }
            } else if (response.first == 401 && !(response.second.contains("Incorrect account email or password") || response.second.contains("email-validation-error") || response.second.contains("otp-required") || response.second.contains("otp-invalid"))) {
                // A 401 whose body carries a login, email-validation or OTP marker skips the
                // restart and falls through to onFailure.
                HttpClient.logger.error("jwt expired or invalid, restarting app")
                client.appController.invalidateAndRestart()
            } else if (response.first == 503 || response.first == 502) {
                HttpClient.logger.error("received ${response.first}, show maintenance screen")
                client.appController.showMaintenanceWindow()
            } else {
                client.coroutineScope.launch(Dispatchers.Main) {
                    deliverNetworkError(onFailure, response.first, response.second)
                }
            }
        } catch (e: Exception) {
            if (e.message?.contains("423") == true) {
                // This callback runs on the current coroutine, not on Main like the other failure
                // paths.
                onFailure(Repository.NetworkError(423, e.message ?: ""))
            } else {
                client.coroutineScope.launch(Dispatchers.Main) {
                    notifyException(onFailure, e)
                }
            }
        }
    } else {
        // if there was no api key, but we are in offline mode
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
            // The bare Throwable makes the log record the call site's stack trace.
            HttpClient.logger.error(
                "there was no api key for an authCall($url), invalidating state and restarting to splash, " +
                        "apiToken present: ${client.apiAuthToken != null}, refreshToken present: ${client.safeStore.get("refresh_token") != null}", Throwable()
            )
            client.appController.invalidateAndRestart()
        }
    }
}
