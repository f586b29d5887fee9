/*
 * Sends an authenticated HTTP request, first getting a bearer header while holding
 * refreshTokenMutex. If the stored API token's date from getDate is still in the future, that
 * token is used. Otherwise the stored refresh token is posted to refreshTokenUrl, and any new
 * tokens are saved to safeStore. If no header results, the request is dropped; the caller gets
 * onFailure in offline or locked states, and otherwise the app is invalidated and restarted. With
 * a header, execCall runs the request, and the status code routes the result to parsing,
 * onFailure, an app restart or the maintenance window.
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

internal suspend fun HttpClient.authPut(method: HttpMethod, url: String, content: OutgoingContent, onSuccess: (respObj: Any?) -> Unit, onFailure: (e: Exception) -> Unit, respClazz: KClass<*>) {
    // Stays null unless a token is used or a refresh succeeds; null sends control to the no-header
    // handling below.
    var authHeader: Map<String, String>? = null

    // If refreshTokenMutex is null, the whole block is skipped and authHeader stays null, so no
    // request is sent.
    refreshTokenMutex?.withLock {
        val apiToken = apiAuthToken

        var tokenDate: DateTime? = if (apiToken == null) null else getDate(
            apiToken, parser)

        // A null or blank API token leaves authHeader null.
        if (apiToken != null && !apiToken.isBlank()) {
            val isValid  = tokenDate != null && tokenDate.isAfter(DateTime.now())
            // The refresh token is read only when the API token is not valid. A null here means
            // the API token is sent as is, even if it is expired and no refresh token is stored.
            val refreshTokenStr: String? = if (isValid) null else safeStore.get("refresh_token")
            if (refreshTokenStr == null) {
                authHeader = mapOf("Authorization" to "Bearer $apiToken")
            }
            else {
                try {
                    val refreshTokenStr: String? = safeStore.get("refresh_token")
                    // A missing or unreadable refresh-token date falls back to the epoch, so it
                    // counts as expired.
                    val refreshTokenDate: DateTime = refreshTokenStr?.let { getDateAndUserId(it)?.first } ?: DateTime(0L)
                    // The refresh token must be dated more than one second ahead: a date of
                    // now+500ms gives now-500ms, which is not after now, so there is no refresh.
                    val expiredDate = refreshTokenDate.minus(1000)
                    if (expiredDate.isAfterNow) {
                        HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")

                        val postContent: OutgoingContent =
                            TextContent(
                                parser.serialize(mapOf("refreshToken" to refreshTokenStr)),
                                ContentType.Application.Json
                            )
                        val (respCode, respBody) = this.execCall(
                            HttpMethod.Post,
                            refreshTokenUrl,
                            null,
                            postContent
                        )

                        // Only codes below 300 parse the body as AuthTokens; each non-null field
                        // overwrites its stored value.
                        if (respCode < 300) {
                            val resp = parser.deserialize(respBody, AuthTokens::class) as AuthTokens
                            resp.token?.let {
                                safeStore.save("auth_token", it)
                            }
                            resp.refreshToken?.let {
                                safeStore.save("refresh_token",
                                    it
                                )
                            }
                            authHeader =
                                mapOf("Authorization" to "Bearer ${resp.token}")
                        }
                        else {
                            authHeader = null
                        }
                    }
                    else {
                        HttpClient.logger.error("cannot refresh token.  refresh token present=${refreshTokenStr != null}, refreshtoken date=$refreshTokenDate")
                        authHeader = null
                    }
                }
                catch(e: Exception) {
                    // Any failure during the refresh, including parsing, is logged and leaves no
                    // header.
                    HttpClient.logger.error(e.safeMessage, e)
                    authHeader = null
                }
            }
        }
    }

    // Checks run in order: offline mode, then a locked machine, then invalidate and restart. The
    // return means the request is never sent.
    if (authHeader == null) {
        if (repository.getBoolean("offline_mode") == true) {
            HttpClient.logger.warn("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")
            coroutineScope.launch(Dispatchers.Main) {
                deliverOffline(onFailure)
            }
        }
        else if (machine.isLocked) {
            HttpClient.logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
            coroutineScope.launch(Dispatchers.Main) {
                deliverLocked(onFailure)
            }
        }
        else {
            HttpClient.logger.error("there was no api key for an authCall($url), invalidating state and restarting to splash, apiToken present: ${apiAuthToken != null}, refreshToken present: ${safeStore.get("refresh_token") != null}", Throwable())
            appController.invalidateAndRestart()
        }

        return
    }



    try {
        val (respCode, body) = this.execCall(method, url, authHeader, content)

        // Success bodies are parsed on Dispatchers.Default, and parseResponse receives both
        // callbacks.
        if (respCode < 300) {
            coroutineScope.launch(Dispatchers.Default) {
                parseResponse(body, respClazz, url, onSuccess, onFailure)
            }
        } else if (respCode == 401 && (
                body.contains("Incorrect account email or password") ||
                        body.contains("email-validation-error") ||
                        body.contains("otp-required") ||
                        body.contains("otp-invalid"))
        ) {
            // 401 responses whose body carries one of these markers go to onFailure instead of
            // restarting the app.
            coroutineScope.launch(Dispatchers.Main) {
                deliverNetworkError(onFailure, respCode, body)
            }
        } else if (respCode == 401)
        {
            // Any other 401 restarts the app without calling onFailure.
            HttpClient.logger.error("jwt expired or invalid, restarting app")
            appController.invalidateAndRestart()
        } else if (respCode == 503 || respCode == 502) {
            // 502 and 503 also skip onFailure.
            HttpClient.logger.error("received $respCode, show maintenance screen")
            appController.showMaintenanceWindow()
        } else {
            coroutineScope.launch(Dispatchers.Main) {
                deliverNetworkError(onFailure, respCode, body)
            }
        }
    }
    catch(e: Exception) {
        // An exception message containing "423" becomes a 423 NetworkError, passed to onFailure
        // inline instead of being launched on Main.
        if (e.message?.contains("423") == true) {
            onFailure(
               Repository.NetworkError(
                    423,
                    e.message ?: ""
                )
            )
        } else {
            coroutineScope.launch(Dispatchers.Main) {
                deliverException(onFailure, e)
            }
        }
    }
}
