/*
 * Sends an authenticated HTTP call, first building a bearer header under refreshTokenMutex and
 * renewing the API token with the stored refresh token when the API token's date has passed. With
 * a header, the response status picks the path: below 300 is parsed into onSuccess or onFailure, a
 * 401 without login or OTP markers restarts the app, 502 and 503 show a maintenance window, and
 * other statuses go to onFailure. Without a header, the outcome depends on offline mode and
 * whether the machine is locked. Most callbacks run in launched coroutines, so they may arrive
 * after this function returns.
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

internal suspend fun HttpClient.authPostForceIngestWalletAccount(
    httpMethod: HttpMethod,
    url: String,
    outgoingContent: OutgoingContent?,
    onSuccess: (Any) -> Unit,
    onFailure: (Exception) -> Unit,
    respClazz: KClass<*>
) {
    // Only one caller at a time reads or renews the tokens; if refreshTokenMutex is null, authMap
    // is null and the call falls into the no-header branch.
    val authMap = refreshTokenMutex?.withLock {
        val apiToken = apiAuthToken
        val tokenDate = if (apiToken != null) getDate(apiToken, parser) else null
        if (apiToken == null || apiToken.isBlank()) {
            null
        } else if ((tokenDate != null && tokenDate.isAfter(DateTime.now())) || safeStore.get("refresh_token") == null) {
            // token still valid, or no refresh token to renew it with
            mapOf("Authorization" to "Bearer $apiToken")
        } else {
            try {
                val refreshToken = safeStore.get("refresh_token")
                // A refresh token with no parsable date falls back to epoch 0, which the next
                // check treats as expired.
                val refreshTokenDate = refreshToken?.let { getDateAndUserId(it) }?.first ?: DateTime(0L)
                // The refresh token needs more than one second left: a date half a second ahead,
                // minus 1000 ms, is already past, so no refresh is tried.
                if (refreshTokenDate.minus(1000L).isBeforeNow()) {
                    HttpClient.logger.error("cannot refresh token.  refresh token str=${refreshToken?.let { "<redacted>" }}, refreshtoken date=$refreshTokenDate")
                    null
                } else {
                    HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
                    val refreshResp = execCall(
                        HttpMethod.Post,
                        refreshTokenUrl,
                        null,
                        TextContent(parser.serialize(mapOf("refreshToken" to refreshToken)), ContentType.Application.Json)
                    )
                    // The new tokens are saved before the header is built, so later calls read the
                    // renewed values.
                    if (refreshResp.first < 300) {
                        val tokens = parser.deserialize(refreshResp.second, AuthTokens::class) as AuthTokens
                        tokens.token?.let { safeStore.save("auth_token", it) }
                        tokens.refreshToken?.let { safeStore.save("refresh_token", it) }
                        mapOf("Authorization" to "Bearer ${tokens.token}")
                    } else {
                        null
                    }
                }
            } catch (e: Exception) {
                // Any failure while refreshing yields a null header, which routes the request into
                // the no-header branch.
                HttpClient.logger.error(e.safeMessage, e)
                null
            }
        }
    }
    if (authMap != null) {
        try {
            val execResp = run {
                execCall(httpMethod, url, authMap, outgoingContent)
            }
            if (execResp.first < 300) {
                // The body is parsed off the main thread, and parseResponse hands the result to
                // the callbacks.
                coroutineScope.launch(Dispatchers.Default) {
                    parseResponse(execResp.second, respClazz, url, onSuccess, onFailure)
                }
            } else if (execResp.first == 401 &&
                ! execResp.second.contains("Incorrect account email or password") &&
                ! execResp.second.contains("email-validation-error") &&
                ! execResp.second.contains("otp-required") &&
                ! execResp.second.contains("otp-invalid")
            ) {
                // A 401 whose body has none of the login, email-validation or OTP markers is taken
                // as a dead session.
                HttpClient.logger.error("jwt expired or invalid, restarting app")
                appController.invalidateAndRestart()
            } else {
                // Gateway errors show the maintenance window instead of reaching onFailure.
                if (execResp.first == 503 || execResp.first == 502) {
                    HttpClient.logger.error("received ${execResp.first}, show maintenance screen")
                    appController.showMaintenanceWindow()
                } else {
                    coroutineScope.launch(Dispatchers.Main) {
                        deliverNetworkError(onFailure, execResp.first, execResp.second)
                    }
                }
            }
        } catch (e: Exception) {
            // A message containing "423" becomes NetworkError(423) and is passed to onFailure
            // directly, not on the main dispatcher.
            if (e.message?.contains("423") == true) {
                onFailure.invoke(Repository.NetworkError(423, e.message ?: ""))
            }
            else {
                coroutineScope.launch(Dispatchers.Main) {
                    deliverException(onFailure, e)
                }
            }
        }
    } else {
        // In offline mode, a missing header only reports failure and keeps the session.
        if (repository.getBoolean("offline_mode") == true) {
            HttpClient.logger.warn("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")
            coroutineScope.launch(Dispatchers.Main) {
                deliverOffline(onFailure)
            }
        }
        else {
            // A locked machine may have blocked the token read, so failure is reported instead of
            // a logout.
            if (machine.isLocked) {
                HttpClient.logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
                coroutineScope.launch(Dispatchers.Main) {
                    deliverLocked(onFailure)
                }
            } else {
                HttpClient.logger.error("there was no api key for an authCall($url), invalidating state and restarting to splash, apiToken: ${this.apiAuthToken?.let { "<redacted>" }}, refreshToken: ${this.safeStore.get("refresh_token")?.let { "<redacted>" }}", Throwable())
                appController.invalidateAndRestart()
            }
        }
    }
}
