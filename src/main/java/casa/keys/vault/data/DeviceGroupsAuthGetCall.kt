/*
 * Makes an authenticated HTTP call and routes its outcome to callbacks or to app-level actions.
 * Under refreshTokenMutex it builds a Bearer header from the stored API token. If that token's
 * date has passed, it instead posts the stored refresh token to refreshTokenUrl, saves the
 * returned tokens, and uses the new one. A response below 300 is parsed on the Default dispatcher,
 * a 401 restarts the app, 502 or 503 shows maintenance, and other statuses reach onFailure on
 * Main. With no header, it reports offline or locked through onFailure, or otherwise invalidates
 * and restarts.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository
import casa.keys.vault.safeMessage
import casa.keys.vault.model.AuthTokens
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.joda.time.DateTime

suspend fun HttpClient.deviceGroupsAuthGetCall(
    method: HttpMethod,
    url: String,
    content: OutgoingContent,
    onSuccess: (Any) -> Unit,
    onFailure: (Any) -> Unit,
    respClazz: KClass<*>,
) {
    // set the jwt in the headers if user has signed in
    val jwtHeaders = this.refreshTokenMutex?.withLock {
        val apiAuthToken = this.apiAuthToken
        // A token with no parseable date gets a null date here, so the check below never treats it
        // as still valid.
        val apiTokenDateOrNull = if (apiAuthToken != null) getDate(apiAuthToken, this.parser) else null
        if (apiAuthToken != null && apiAuthToken.isNotBlank()) {
            if (apiTokenDateOrNull != null && apiTokenDateOrNull.isAfter(
                    DateTime.now()
                )
            ) {
                mapOf(HttpHeaders.Authorization to "Bearer $apiAuthToken")
            } else if (this.safeStore.get("refresh_token") != null) {
                try {
                    val refreshTokenStr = this.safeStore.get("refresh_token")
                    // The elvis applies to the whole if-expression, so a missing or unparseable
                    // refresh token becomes the epoch, which always fails the date check below.
                    val refreshTokenDate = if (refreshTokenStr != null) {
                        getDateAndUserId(refreshTokenStr)?.first
                    } else {
                        null
                    } ?: DateTime(0L)
                    // one second of padding on the refresh token date
                    if (refreshTokenDate.minus(1_000L).isBeforeNow) {
                        HttpClient.logger.error(
                            "cannot refresh token.  refreshtoken date=$refreshTokenDate"
                        )
                        null
                    } else {
                        HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
                        // The refresh request is sent with null headers, so it carries no
                        // Authorization header.
                        val (resp, refreshContent) = this.execCall(
                            HttpMethod.Post,
                            refreshTokenUrl,
                            null,
                            TextContent(
                                parser.serialize(
                                    mapOf(
                                        "refreshToken" to refreshTokenStr,
                                    )
                                ),
                                ContentType.Application.Json
                            )
                        )
                        // A failed refresh returns null headers, which leads to the no-header
                        // branch and possibly an app restart.
                        if (resp < 300) {
                            val refreshTokens = this.parser.deserialize(
                                refreshContent,
                                AuthTokens::class
                            ) as AuthTokens
                            // Each token is saved only when the response contains it, so a missing
                            // refresh token leaves the stored one in place.
                            refreshTokens.token?.let {
                                this.safeStore.save("auth_token", it)
                            }
                            refreshTokens.refreshToken?.let {
                                this.safeStore.save(
                                    "refresh_token",
                                    it
                                )
                            }
                            mapOf(
                                HttpHeaders.Authorization to "Bearer ${refreshTokens.token}",
                            )
                        } else {
                            null
                        }
                    }
                } catch (ex: Exception) {
                    // Errors during serialization, the request, or deserialization are logged and
                    // treated as having no header.
                    HttpClient.logger.error(ex.safeMessage, ex)
                    null
                }
            } else {
                // With no stored refresh token, the existing token is sent even if its date is
                // missing or past, and a resulting 401 triggers the restart below.
                mapOf(HttpHeaders.Authorization to "Bearer $apiAuthToken")
            }
        } else {
            null
        }
    }
    if (jwtHeaders != null) {
        // this means the jwtHeaders were set and are non-null
        try {
            // The main request runs outside the lock, so only the header choice is serialized.
            val (resp, respStr) = this.execCall(
                method,
                url,
                jwtHeaders,
                content
            )
            if (resp < 300) {
                this.coroutineScope.launch(Dispatchers.Default) {
                    parseResponse(
                        respStr,
                        respClazz,
                        url,
                        onSuccess,
                        onFailure
                    )
                }
            } else {
                // A 401 whose body names a login, email-validation, or OTP error is not treated as
                // an expired session and falls through to the generic onFailure branch.
                if (resp == 401 &&
                    !respStr.contains("Incorrect account email or password") &&
                    !respStr.contains("email-validation-error") &&
                    !respStr.contains("otp-required") &&
                    !respStr.contains("otp-invalid")
                ) {
                    HttpClient.logger.error("jwt expired or invalid, restarting app")
                    // This branch and the maintenance branch do not call onFailure.
                    appController.invalidateAndRestart()
                } else if (resp == 503 ||
                    resp == 502
                ) {
                    HttpClient.logger.error("received $resp, show maintenance screen")
                    appController.showMaintenanceWindow()
                } else {
                    this.coroutineScope.launch(Dispatchers.Main) {
                        deliverNetworkError(
                            onFailure,
                            resp,
                            respStr
                        )
                    }
                }
            }
        } catch (ex: Exception) {
            // Any exception whose message contains 423 is reported as NetworkError 423 directly on
            // the current thread, not on Main like the other exceptions.
            if (ex.message?.contains("423") == true) {
                onFailure(
                    Repository.NetworkError(
                        423,
                        ex.message ?: ""
                    )
                )
            } else {
                this.coroutineScope.launch(Dispatchers.Main) {
                    deliverException(onFailure, ex)
                }
            }
        }
    } else {
        // A null stored value counts as not offline.
        if (this.repository.getBoolean("offline_mode") == true) {
            HttpClient.logger.warn(
                "there was no api key for authCall($url) but we are in offline mode, so" +
                    " dropping request and calling onFailure"
            )
            this.coroutineScope.launch(Dispatchers.Main) {
                deliverOffline(onFailure)
            }
        } else if (this.machine.isLocked) {
            HttpClient.logger.warn(
                "there was no api key for authCall($url) but the device is locked so its" +
                    " possible we just could not get it. throwing exception instead of logging out."
            )
            this.coroutineScope.launch(Dispatchers.Main) {
                deliverLocked(onFailure)
            }
        } else {
            HttpClient.logger.error(
                "there was no api key for an authCall($url), invalidating state and" +
                    " restarting to splash, hasApiToken: ${this.apiAuthToken != null}, " +
                    "hasRefreshToken: ${this.safeStore.get("refresh_token") != null}",
                Throwable()
            )
            appController.invalidateAndRestart()
        }
    }
}
