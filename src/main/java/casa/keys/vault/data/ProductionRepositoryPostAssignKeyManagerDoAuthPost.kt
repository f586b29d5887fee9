/*
 * Sends an authenticated request for HttpClient and delivers the outcome through the onSuccess and
 * onFailure callbacks. The Authorization header is built while holding refreshTokenMutex. It uses
 * the stored api token while that token's date is ahead; otherwise it posts the stored refresh
 * token to refreshTokenUrl and saves the returned pair in safeStore. With no header, the request
 * is dropped: offline mode and a locked machine each report a failure, and any other case
 * invalidates and restarts the app. Otherwise execCall sends the request; bodies with status below
 * 300 are deserialized into respClazz, and other statuses lead to a restart, the maintenance
 * window or onFailure.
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
import kotlinx.coroutines.withContext
import org.joda.time.DateTime

/**
 * respClazz is the class the success body is deserialized into; onSuccess receives the result
 * typed as Any.
 */
internal suspend fun HttpClient.postAssignKeyManagerDoAuthPost(
    method: HttpMethod,
    url: String,
    content: OutgoingContent,
    onSuccess: (Any) -> Unit,
    onFailure: (Exception) -> Unit,
    respClazz: KClass<*>
) {
    // Holding the mutex serializes token reads and refreshes across concurrent calls. A null
    // mutex, a blank token or a failed refresh yields null, which sends control to the run block
    // below.
    val headerMap: Map<String, String> =
        refreshTokenMutex?.withLock {
            val apiToken = apiAuthToken
            // The date is null when there is no token or no readable date; the next branch treats
            // a null date like an expired one.
            val apiTokenDate = apiToken?.let { getDate(it, parser) }
            if (apiToken == null || apiToken.isBlank()) {
                null
            } else if (apiTokenDate?.isAfter(DateTime.now()) != true &&
                safeStore.get("refresh_token") != null
            ) {
                // the api token has no date or is expired: try the stored refresh token
                try {
                    val refreshToken = safeStore.get("refresh_token")
                    // With no refresh token or no readable date this falls back to epoch zero, so
                    // no refresh is attempted.
                    val refreshTokenDate =
                        refreshToken?.let { getDateAndUserId(it) }?.first ?: DateTime(0L)
                    // Refresh is attempted only while the refresh token's date, less one second, is
                    // still ahead.
                    if (refreshTokenDate.minus(1000L).isBeforeNow) {
                        // For example, a refresh token dated 12:00:00.500 checked at 12:00:00
                        // becomes 11:59:59.500 after subtracting one second, which is before now,
                        // so the refresh is refused.
                        HttpClient.logger.error(
                            "cannot refresh token.  refreshtoken date=$refreshTokenDate"
                        )
                        null
                    } else {
                        HttpClient.logger.debug(
                            "apiToken was expired but there was a refresh token. refreshing token"
                        )
                        // The refresh call sends no headers, and its JSON body carries the refresh
                        // token under the key refreshToken.
                        val (refreshStatus, refreshResp) = execCall(
                            HttpMethod.Post,
                            refreshTokenUrl,
                            null,
                            TextContent(
                                parser.serialize(mapOf("refreshToken" to refreshToken)),
                                ContentType.Application.Json
                            )
                        )
                        // Every new token present in the response is saved, and the new access
                        // token, not the old one, goes into this request's header.
                        if (refreshStatus < 300) {
                            val tokens = parser.deserialize(refreshResp, AuthTokens::class) as AuthTokens
                            tokens.token?.let { safeStore.save("auth_token", it) }
                            tokens.refreshToken?.let { safeStore.save("refresh_token", it) }
                            mapOf("Authorization" to "Bearer ${tokens.token}")
                        } else {
                            null
                        }
                    }
                } catch (e: Exception) {
                    // Any exception thrown during the refresh is logged and turns into a null
                    // header rather than propagating.
                    HttpClient.logger.error(e.safeMessage, e)
                    null
                }
            } else {
                // A token dated in the future is used as it is, and the refresh token is not
                // touched.
                mapOf("Authorization" to "Bearer $apiToken")
            }
        }
            ?: run {
                // Only an explicit true counts; a null setting falls through to the checks below.
                if (repository.getBoolean("offline_mode") == true) {
                    HttpClient.logger.warn(
                        "there was no api key for authCall($url) but we are in offline mode, " +
                            "so dropping request and calling onFailure"
                    )
                    // This return exits the whole function, not only the run block, so no request
                    // is sent.
                    coroutineScope.launch(Dispatchers.Main) {
                        onFailure(Repository.NetworkError(1001, "Airplane mode enabled"))
                    }
                    return
                }
                if (machine.isLocked) {
                    HttpClient.logger.warn(
                        "there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out."
                    )
                    coroutineScope.launch(Dispatchers.Main) {
                        onFailure(
                            Repository.NetworkError(
                                423,
                                "Your device is locked and keys could not be accessed"
                            )
                        )
                    }
                    return
                }
                HttpClient.logger.error(
                    "there was no api key for an authCall($url), invalidating state and restarting to splash",
                    Throwable()
                )
                // This path returns without calling either onSuccess or onFailure.
                appController.invalidateAndRestart()
                return
            }

    try {
        val (status, resp) = execCall(method, url, headerMap, content)

        if (status < 300) {
            // Parsing runs on Default, while success and failures are delivered on Main.
            coroutineScope.launch(Dispatchers.Default) {
                val parsed = try {
                    parser.deserialize(resp, respClazz) as Any
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) { onFailure(e) }
                    return@launch
                }
                withContext(Dispatchers.Main) { onSuccess(parsed) }
            }
        } else {
            when {
                // A 401 restarts the app unless the body carries one of these login or OTP
                // markers. For example, a 401 whose body contains otp-required falls to the else
                // branch and reaches onFailure as NetworkError(401, resp).
                401 == status &&
                    !resp.contains("Incorrect account email or password") &&
                    !resp.contains("email-validation-error") &&
                    !resp.contains("otp-required") &&
                    !resp.contains("otp-invalid") -> {
                    HttpClient.logger.error(
                        "jwt expired or invalid, restarting app"
                    )
                    appController.invalidateAndRestart()
                    return
                }
                // A 502 or 503 shows the maintenance window and calls neither callback.
                503 == status || 502 == status -> {
                    HttpClient.logger.error(
                        "received $status, show maintenance screen"
                    )
                    appController.showMaintenanceWindow()
                }
                else -> {
                    coroutineScope.launch(Dispatchers.Main) {
                        onFailure(Repository.NetworkError(status, resp))
                    }
                }
            }
        }
    } catch (e: Exception) {
        // An exception whose message contains 423 is reported as NetworkError 423 by calling
        // onFailure directly in the current coroutine; every other exception reaches onFailure on
        // Main.
        if (e.message?.contains("423") == true) {
            onFailure(Repository.NetworkError(423, e.message ?: ""))
        } else {
            coroutineScope.launch(Dispatchers.Main) {
                onFailure(e)
            }
        }
    }
}
