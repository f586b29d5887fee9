/*
 * Sends an authenticated HTTP call and routes the outcome to the caller's callbacks. First, under
 * the client's refresh mutex, it builds a Bearer header from the stored API token, or refreshes
 * through refreshTokenUrl and saves the new tokens when that token has expired. With no header,
 * the request is dropped: it fails through the offline or locked delivery helpers, or the app is
 * invalidated and restarted. Otherwise the call runs: success bodies are deserialized on Default
 * and delivered on Main, 401 restarts the app, 502/503 shows maintenance, and other codes become a
 * NetworkError.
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

internal suspend fun doAuthPostCall(
    client: HttpClient,
    method: HttpMethod,
    url: String,
    content: OutgoingContent,
    onSuccess: (Any?) -> Unit,
    onFailure: (Exception) -> Unit,
    respClazz: KClass<Any>
) {
    // set headers
    var headers = client.refreshTokenMutex?.withLock {
        // The whole check-and-refresh runs inside withLock, so only one coroutine at a time can
        // read or replace the tokens; if refreshTokenMutex is null, the block is skipped and
        // headers stays null.
        val apiAuthToken = client.apiAuthToken
        //check if api key is expired
        val exp = if (apiAuthToken != null) getDate(apiAuthToken, client.parser) else null
        if (apiAuthToken.isNullOrBlank()) {
            null
        } else {
            // A token whose date cannot be read counts as expired, as does one dated exactly now
            // or earlier.
            val expired = exp == null || !exp.isAfter(DateTime.now())
            // An expired token with no stored refresh token skips the refresh and returns null.
            if (expired && client.safeStore.get("refresh_token") != null) {
                //if expired and refresh token, refresh
                try {
                    val refreshTokenStr = client.safeStore.get("refresh_token")
                    // A refresh token with no readable date falls back to epoch, which fails the
                    // check below.
                    val date = refreshTokenStr?.let { getDateAndUserId(it) }?.first ?: DateTime(0)
                    // Refreshes only if the refresh token's date, less one second, is still in the
                    // future; e.g. a date 5 s from now gives 4 s from now and refreshes, while 0.5
                    // s from now does not.
                    if (date.minus(1000).isAfterNow) {
                        HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
                        val (code, text) = client.execCall(
                            HttpMethod.Post, client.refreshTokenUrl, null, TextContent(
                                client.parser.serialize(
                                    mapOf("refreshToken" to refreshTokenStr)
                                ),
                                ContentType.Application.Json
                            )
                        )
                        // Any status below 300 counts as success; otherwise headers stays null and
                        // the request is dropped below.
                        if (code < 300) {
                            val tokens = client.parser.deserialize(text, AuthTokens::class) as AuthTokens
                            // Each token is saved only when the response contains it, so a missing
                            // refreshToken keeps the old one in safeStore.
                            tokens.token?.let { token ->
                                client.safeStore.save("auth_token", token)
                            }
                            tokens.refreshToken?.let { token ->
                                client.safeStore.save("refresh_token", token)
                            }
                            mapOf("Authorization" to "Bearer ${tokens.token}")
                        } else {
                            null
                        }
                    } else {
                        HttpClient.logger.error("cannot refresh token.  refresh token str=${refreshTokenStr?.let { "[redacted]" }}, refreshtoken date=$date")
                        null
                    }
                } catch (e: Exception) {
                    // Any failure during refresh, such as a network or parse error, is logged and
                    // ends in the no-header path.
                    HttpClient.logger.error(e.safeMessage, e)
                    null
                }
            } else {
                mapOf("Authorization" to "Bearer $apiAuthToken")
            }
        }
    }

    // check if we have one
    if (headers == null) {
        // do not have Jwt token, so stop request
        if (client.repository.getBoolean("offline_mode") == true) {
            HttpClient.logger.warn("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")
            client.coroutineScope.launch(Dispatchers.Main) {
                deliverOffline(onFailure)
            }
        } else if (client.machine.isLocked) {
            HttpClient.logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
            client.coroutineScope.launch(Dispatchers.Main) {
                @Suppress("DEPRECATION")
                deliverLocked(onFailure)
            }
        } else {
            HttpClient.logger.error(
                "there was no api key for an authCall($url), invalidating state and restarting " +
                        "to splash, apiToken: ${client.apiAuthToken?.let { "[redacted]" }}, " +
                        "refreshToken: ${client.safeStore.get("refresh_token")?.let { "[redacted]" }}",
                Throwable()
            )
            // Reached only when not offline and the device is not locked, so a missing token there
            // is treated as lost state.
            client.appController.invalidateAndRestart()
        }
        return
    }

    try {
        val (code, text) = client.execCall(method, url, headers, content)

        // if success response
        if (code < 300) {
            // deserialize on the Default dispatcher
            client.coroutineScope.launch(Dispatchers.Default) {
                try {
                    // Deserialization errors are caught and sent to onFailure on Main instead of
                    // escaping the Default coroutine.
                    val respObj = client.parser.deserialize(text, respClazz)
                    launch(Dispatchers.Main) {
                        onSuccess(respObj)
                    }
                } catch (e: Exception) {
                    launch(Dispatchers.Main) {
                        onFailure(e)
                    }
                }
            }
            return
        }


        // unauthorized: jwt expired or invalid
        if (code == 401
            && !text.contains("Incorrect account email or password")
            && !text.contains("email-validation-error")
            && !text.contains("otp-required")
            && !text.contains("otp-invalid")
            ) {
            // log out and restart
            HttpClient.logger.error("jwt expired or invalid, restarting app")
            // Only a 401 whose body contains none of the four login or OTP markers restarts the
            // app; those four fall through to onFailure as a NetworkError.
            client.appController.invalidateAndRestart()
            return
        }

        //if its maintenance time
        if (code == 503 || code == 502) {
            HttpClient.logger.error("received $code, show maintenance screen")
            client.appController.showMaintenanceWindow()
            return
        }

        // Every remaining status, including 3xx and 4xx other than the 401 restart case, reaches
        // onFailure as a NetworkError with the raw code and body.
        client.coroutineScope.launch(Dispatchers.Main) {
            onFailure(
                Repository.NetworkError(
                    code = code,
                    body = text
                )
            )
        }
    } catch (e: Exception) {
        // An exception whose message contains "423" is turned into a NetworkError with code 423,
        // called directly on the current coroutine rather than launched on Main.
        if (e.message?.contains("423") == true) {
            onFailure(Repository.NetworkError(423, e.message ?: ""))
        } else {
            client.coroutineScope.launch(Dispatchers.Main) {
                deliverException(onFailure, e)
            }
        }
    }
}
