/*
 * Sends an authorized HTTP request. It first builds a bearer header from the stored API token.
 * When that token's date has passed, it trades the stored refresh token for new tokens under
 * refreshTokenMutex, so concurrent callers do not refresh at once. With no header, it drops the
 * request, reports failure or restarts the app, depending on offline mode and device lock. The
 * response then goes to onSuccess parsing, an app restart, the maintenance window or onFailure.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository
import casa.keys.vault.model.AuthTokens
import casa.keys.vault.safeMessage
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.joda.time.DateTime

suspend fun HttpClient.serverLogoutAuthDelete(httpMethod: HttpMethod,
                         url:String,
                         payload: OutgoingContent? = null,
                         onSuccess: ((Any?) -> Unit)? = null,
                         onFailure: (Exception) -> Unit,
                         respClazz: KClass<*>? = null) {

    // Stays null unless the locked block sets it, so a null refreshTokenMutex skips the block and
    // leads to the no-key handling below.
    var authorization: Map<String, String>? = null

    refreshTokenMutex?.withLock {
        val apiAuthToken = apiAuthToken
        val date = apiAuthToken?.let { getDate(it, parser) }
        if (apiAuthToken.isNullOrBlank()) {
            authorization = null
        } else {
            // A token whose date cannot be read counts as expired, because the comparison only
            // passes on true.
            val expired = date?.isAfter(DateTime.now()) != true
            // Without a stored refresh token, an expired token falls through to the else branch
            // and is still sent.
            if (expired && safeStore.get("refresh_token") != null) {

                // attempt to refresh, & return them that auth bearer
                try {
                    val rfStr = safeStore.get("refresh_token")
                    val refreshTokenDate = rfStr?.let { rfStr ->
                        getDateAndUserId(rfStr)?.first
                    } ?: DateTime(0L)

                    // A refresh token with no readable date falls back to epoch 0, so this test
                    // fails and no refresh is tried.
                    if (refreshTokenDate.minus(1000L).isAfterNow) {
                        HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
                        val refreshBody = TextContent(parser.serialize(mapOf("refreshToken" to rfStr)),ContentType.Application.Json)
                        val (code, resp) = execCall(HttpMethod.Post, refreshTokenUrl, null, refreshBody)

                        // A refresh status of 300 or more leaves authorization null, so the call
                        // goes to the no-key handling.
                        if (code < 300) {
                            val tokens = parser.deserialize(resp, AuthTokens::class) as AuthTokens
                            tokens.token?.let { safeStore.save("auth_token", it) }
                            tokens.refreshToken?.let { safeStore.save("refresh_token", it) }
                            authorization = mapOf("Authorization" to "Bearer ${tokens.token}")
                        }

                    } else {
                        HttpClient.logger.error("cannot refresh token.  refreshtoken date=$refreshTokenDate")
                    }
                } catch (e: Exception) {
                    HttpClient.logger.error(e.safeMessage, e)
                    authorization = null
                }
            } else {
                authorization = mapOf("Authorization" to "Bearer ${apiAuthToken}")
            }
        }
    }


    // Offline mode is checked before the lock state, and the session is invalidated only when
    // neither applies.
    if (authorization == null) {
        if (repository.getBoolean("offline_mode") == true) {
            // no api key while offline: drop the request and report the failure
            HttpClient.logger.warn("there was no api key for authCall(${url}) but we are in offline mode, so dropping request and calling onFailure")
            coroutineScope.launch(Dispatchers.Main) {
                deliverOffline(onFailure)
            }
            return
        } else if (machine.isLocked) {
            HttpClient.logger.warn("there was no api key for authCall(${url}) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
            coroutineScope.launch(Dispatchers.Main) {
                deliverLocked(onFailure)
            }
            return
        } else {
            HttpClient.logger.error("there was no api key for an authCall(${url}), invalidating state and restarting to splash",Throwable())
            appController.invalidateAndRestart()
            return
        }
    }


    try {
        val (respCode, rbody) = execCall(httpMethod, url, authorization, payload)
        // Parsing runs on the Default dispatcher. When onSuccess is null, the body is discarded
        // and onFailure is never called.
        if (respCode < 300) {
            coroutineScope.launch(Dispatchers.Default) {
                onSuccess?.let {
                    parseResponse(rbody, respClazz ?: Any::class, url, it, onFailure)
                }
            }
        } else if (respCode == 401 && !rbody.contains("Incorrect account email or password") && !rbody.contains("email-validation-error") && !(rbody.contains("otp-required") || rbody.contains("otp-invalid"))) {
            // A 401 whose body carries a login, email-validation or one-time-password error skips
            // this restart and reaches onFailure below.
            HttpClient.logger.error("jwt expired or invalid, restarting app")
            appController.invalidateAndRestart()
            return
        } else {
            // Gateway errors show the maintenance window, and onFailure is not called for them.
            if (respCode == 503 || respCode == 502) {
                HttpClient.logger.error("received $respCode, show maintenance screen")
                appController.showMaintenanceWindow()
            } else {
                coroutineScope.launch(Dispatchers.Main) {
                    deliverNetworkError(onFailure, respCode, rbody)
                }
            }
        }
    } catch (e: Exception) {
        // Here onFailure runs on the calling coroutine instead of being launched on Main like the
        // other failure paths.
        if(e.message?.contains("423") == true){
            onFailure(Repository.NetworkError(423, e.message?: ""))
        } else{
            coroutineScope.launch(Dispatchers.Main) {
                deliverException(onFailure, e)
            }
        }
    }
}
