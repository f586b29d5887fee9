/*
 * Runs an authenticated HTTP call and reports the outcome through callbacks. While holding the
 * client's refresh mutex, it builds a bearer header from the stored API token, or fetches and
 * saves new tokens when that token has expired. With no header, it fails the request or resets the
 * app. Otherwise it runs the call, parses a successful body on a background dispatcher and calls
 * onSuccess or onFailure on the main dispatcher. Some error statuses restart the app or show
 * maintenance instead, and no callback is made.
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

suspend fun signatureAuthGet(client: HttpClient, method: HttpMethod, url: String, content: OutgoingContent, onSuccess: (Any) -> Unit, onFailure: (Exception) -> Unit, respClazz: KClass<*>) {
    var apiToken: Map<String, String>? = null
    // If the client has no mutex, this block is skipped and apiToken stays null.
    client.refreshTokenMutex?.withLock<Unit> {
        val storedApiToken = client.apiAuthToken
        val date = storedApiToken?.let { getDate(it, client.parser) }
        if (!storedApiToken.isNullOrBlank()) {
            // A missing or unparsable date counts as expired.
            val isValid = date != null && date.isAfter(DateTime.now())
            // an expired api token is only refreshed when a refresh token is stored
            if (!isValid && client.safeStore["refresh_token"] != null) {

                try {
                    val refreshToken = client.safeStore["refresh_token"]
                    val refreshTokenDate = refreshToken?.let {
                        getDateAndUserId(it)
                    }?.first ?: DateTime(0L)
                    // Keeps a one-second margin: a refresh token that expires 500 ms from now is
                    // already treated as expired.
                    if (refreshTokenDate.minus(1000).isAfterNow) {
                        HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
                        val resp =
                            client.execCall(
                                HttpMethod.Post,
                                client.refreshTokenUrl,
                                null,
                                TextContent(
                                    client.parser.serialize(mapOf("refreshToken" to refreshToken)),
                                    ContentType.Application.Json
                                )
                            )
                        // On a non-success status apiToken stays null, so the missing-token
                        // handling below runs.
                        if (resp.first < 300) {
                            val tokens = client.parser.deserialize(resp.second, AuthTokens::class) as AuthTokens
                            // Each new token is saved only when the response contains it.
                            tokens.token?.let { client.safeStore.save("auth_token", it) }
                            tokens.refreshToken?.let { client.safeStore.save("refresh_token", it) }
                            apiToken = mapOf("Authorization" to "Bearer ${tokens.token}")
                        }
                    } else {
                        HttpClient.logger.error("cannot refresh token.  refresh token str=${refreshToken?.let { "<redacted>" }}, refreshtoken date=$refreshTokenDate")
                    }
                } catch (t: Exception) {
                    HttpClient.logger.error(t.safeMessage, t)
                }

            } else {
                // Reached when the stored token is valid or no refresh token is stored; in the
                // second case the expired token is sent anyway.
                apiToken = mapOf("Authorization" to "Bearer $storedApiToken")
            }
        }
    }
    // The branches are checked in order: offline mode, then a locked device, then a full reset.
    if (apiToken == null) {
        if (client.repository.getBoolean("offline_mode") == true) {
            HttpClient.logger.warn("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")
            client.coroutineScope.launch(Dispatchers.Main) {
                deliverOffline(onFailure)
            }
        } else if (client.machine.isLocked) {
            HttpClient.logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
            client.coroutineScope.launch(Dispatchers.Main) {
                onFailure(Exception("device is locked too early"))
            }
        } else {
            HttpClient.logger.error("there was no api key for an authCall($url), invalidating state and restarting to splash, apiToken: ${client.apiAuthToken?.let { "<redacted>" }}, refreshToken: ${client.safeStore["refresh_token"]?.let { "<redacted>" }}", Throwable())
            client.appController.invalidateAndRestart()
        }
        // No request is made without a header.
        return
    }
    try {
        // execCall returns the status code and the response body text.
        val resp = client.execCall(method, url, apiToken, content)
        if (resp.first < 300) {
            // Parsing runs on Default so the main thread is not blocked; both callbacks are then
            // posted to Main.
            client.coroutineScope.launch(Dispatchers.Default) {
                try {
                    // Unit responses skip parsing, so an empty body still succeeds.
                    val respObj = if (respClazz == Unit::class) Unit else client.parser.deserialize(
                        resp.second, respClazz
                    )
                    client.coroutineScope.launch(Dispatchers.Main) {
                        onSuccess(respObj as Any)
                    }
                } catch (e: Exception) {
                    client.coroutineScope.launch(Dispatchers.Main) {
                        onFailure(e)
                    }
                }
            }
        } else {
            // A 401 resets the app unless the body has one of the four listed markers. A 401 whose
            // body contains "otp-required" goes to the final else and reaches onFailure as a
            // NetworkError.
            if (resp.first == 401 && !(resp.second.contains("Incorrect account email or password") || resp.second.contains("email-validation-error") || resp.second.contains("otp-required") || resp.second.contains("otp-invalid"))) {
                HttpClient.logger.error("jwt expired or invalid, restarting app")
                client.appController.invalidateAndRestart()
            } else if (resp.first == 503 || resp.first == 502) {
                HttpClient.logger.error("received ${resp.first}, show maintenance screen")
                client.appController.showMaintenanceWindow()
            } else {
                client.coroutineScope.launch(Dispatchers.Main) {
                    onFailure(Repository.NetworkError(resp.first, resp.second))
                }
            }
        }
    } catch (e: Exception) {
        // An exception whose message contains "423" becomes a NetworkError with code 423.
        if (e.message?.contains("423") == true) {
            onFailure(Repository.NetworkError(423, e.message ?: ""))
        } else {
            client.coroutineScope.launch(Dispatchers.Main) {
                onFailure(e)
            }
        }
    }
}
