/*
 * Sends an authenticated HTTP request after picking a bearer header while holding
 * refreshTokenMutex. An unexpired stored API token is used as is. An expired one is swapped
 * through a POST to refreshTokenUrl, and the new tokens are saved to safeStore. With no header,
 * onFailure hears of offline or locked state, or else the app is invalidated and restarted.
 * Otherwise execCall sends the request: success is parsed on Dispatchers.Default, 401 restarts the
 * app, 502 or 503 opens the maintenance window, and other statuses or exceptions go to onFailure.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository
import casa.keys.vault.data.HttpClient.Companion.logger
import casa.keys.vault.safeMessage
import casa.keys.vault.model.AuthTokens
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.joda.time.DateTime

suspend fun HttpClient.resendHWSigEmailDoAuthPut(method: HttpMethod, url: String,
                                                 content: OutgoingContent, onSuccess: (Any) -> Unit,
                                                 onFailure: (Exception) -> Unit, respClazz: KClass<*>) {
    var authHeaderVal: String? = null
    var headersToUse: Map<String, String>? = null
    // When refreshTokenMutex is null the safe call skips this block, so headersToUse stays null
    // and the no-header branch below runs. Calls sharing this mutex check and refresh the token
    // one at a time.
    refreshTokenMutex?.withLock {
        val authToken = this.apiAuthToken
        val apiTokenExpiration : DateTime? = if (authToken != null) getDate(authToken, parser) else null
        if(authToken == null || authToken.isBlank()) {
            //we dont have an auth token...
        } else {
            var refreshToken : String? = null
            // The refresh token is read only when the API token's expiry is missing or not in the
            // future.
            if(apiTokenExpiration == null || !(apiTokenExpiration.isAfter(DateTime.now()))) {
                refreshToken = this.safeStore.get("refresh_token")
            }

            // && binds before ||, so the stored token is sent when it is still valid, and also
            // when it has expired but no refresh token was read; a server 401 then takes the
            // restart branch below.
            if(apiTokenExpiration != null && apiTokenExpiration.isAfter(DateTime.now()) || refreshToken == null) {
                authHeaderVal = "Bearer ${authToken}"
                headersToUse = mapOf("Authorization" to authHeaderVal!!)
            } else {
                try {
                    val refreshToken2 = this.safeStore.get("refresh_token")
                    // With no refresh token, or when getDateAndUserId yields null, the expiry
                    // becomes epoch 0, which the check below finds past.
                    val refreshTokenExp = if (refreshToken2 != null) {
                        getDateAndUserId(refreshToken2)?.first ?: DateTime(0L)
                    } else {
                        DateTime(0L)
                    }
                    // Subtracting 1000 ms adds a one-second margin, so a refresh token expiring
                    // within the next second counts as expired. Logging here leaves headersToUse
                    // null.
                    if (refreshTokenExp.minus(1000).isBeforeNow) {
                        logger.error("cannot refresh token.  refresh token str=${refreshToken2?.let { "<redacted>" }}, refreshtoken date=${refreshTokenExp}")
                    } else {
                        logger.debug("apiToken was expired but there was a refresh token. refreshing token")
                        val url2 = this.refreshTokenUrl
                        val reqContent = TextContent(parser.serialize(mapOf("refreshToken" to refreshToken2)), ContentType.Application.Json)
                        // The refresh POST goes out with no Authorization header.
                        val (status, respBody) = execCall(method = HttpMethod.Post, url = url2, headers = null, content = reqContent)
                        // A refresh status of 300 or more leaves headersToUse null, so the
                        // no-header handling below decides the outcome.
                        if (status >= 300) {
                            //err refreshing token. nothing to do
                        } else {
                            val authT = this.parser.deserialize(respBody, AuthTokens::class) as AuthTokens
                            if (authT.token != null) {
                                val token = authT.token
                                this.safeStore.save("auth_token", token)
                            }
                            if (authT.refreshToken != null) {
                                val refreshToken = authT.refreshToken
                                this.safeStore.save("refresh_token", refreshToken)
                            }
                            authHeaderVal = "Bearer ${authT.token}"
                            headersToUse = mapOf("Authorization" to authHeaderVal!!)
                        }
                    }
                } catch (e: Exception) {
                    //exp trying to refresh
                    logger.error("${e.safeMessage}", e)
                    // This return exits the whole function, and withLock still releases the mutex
                    // because it unlocks in a finally block.
                    coroutineScope.launch(Dispatchers.Main) {
                        deliverException(onFailure, e)
                    }
                    return
                }
            }
        }
    }

        // Reached when no token was stored, the mutex was null, or no refresh produced new tokens.
        if(headersToUse == null) {
            if(this.repository.getBoolean("offline_mode") == true) {
                logger.warn("there was no api key for authCall(${url}) but we are in offline mode, so dropping request and calling onFailure")
                coroutineScope.launch(Dispatchers.Main) {
                    deliverOffline(onFailure)
                }
            } else if(machine.isLocked) {
                logger.warn("there was no api key for authCall(${url}) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
                coroutineScope.launch(Dispatchers.Main) {
                    deliverLocked(onFailure)
                }
            } else {
                logger.error("there was no api key for an authCall(${url}), invalidating state and restarting to splash, apiToken: ${this.apiAuthToken?.let { "<redacted>" }}, refreshToken: ${safeStore.get("refresh_token")?.let { "<redacted>" }}", Throwable())
                appController.invalidateAndRestart()
            }
            return
        }

    try {
        val (status, respBody) = execCall(method = method, url = url, headers = headersToUse, content = content)
        // Statuses below 300 count as success, and parsing is launched on Dispatchers.Default,
        // away from Main.
        if (status < 300) {
                coroutineScope.launch(Dispatchers.Default) {
                parseResponse(respBody, respClazz, url, onSuccess, onFailure)
            }
        } else {
            // A 401 whose body has any of these markers is a login or one-time-password error, not
            // an expired token, so it goes to onFailure instead of restarting the app.
            if (status == HttpStatusCode.Unauthorized.value
                    && !(respBody.contains("Incorrect account email or password")
                    || respBody.contains("email-validation-error")
                            || respBody.contains("otp-required")
                            || respBody.contains("otp-invalid"))) {
                logger.error("jwt expired or invalid, restarting app")
                appController.invalidateAndRestart()
            } else if(status == HttpStatusCode.ServiceUnavailable.value
                        || status == HttpStatusCode.BadGateway.value) {
                logger.error("received $status, show maintenance screen")
                appController.showMaintenanceWindow()
            } else {
                coroutineScope.launch(Dispatchers.Main) {
                    deliverNetworkError(onFailure, status, respBody)
                }
            }
        }
    } catch (e: Exception) {
        // Unlike the other failure paths, this onFailure runs on the current coroutine's thread,
        // not on Dispatchers.Main.
        if(e.message != null && e.message!!.contains("423")) {//423: locked, passed straight to onFailure
            onFailure(Repository.NetworkError(423, e.message ?: ""))
        } else {
            coroutineScope.launch(Dispatchers.Main) {
                deliverException(onFailure, e)
            }
        }
    }
}
