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
 * Callbacks are posted to coroutineScope, except for a 423, where onFailure runs directly on the
 * calling coroutine.
 */
suspend fun HttpClient.doAuthPut(
    method: HttpMethod,
    url: String,
    content: OutgoingContent,
    onSuccess: (respObj: Any) -> Unit,
    onFailure: (e: Exception) -> Unit,
    respClazz: KClass<out Any>
) {
    // The header is built under refreshTokenMutex so that concurrent calls do not refresh at once.
    // A null mutex leaves authHeader null.
    val authHeader = refreshTokenMutex?.withLock {
        lockedAuthHeader()
    }

    // Without a header the request is never sent. Only the last branch logs the user out.
    if (authHeader == null) {
        if (repository.getBoolean("offline_mode") == true) {
            HttpClient.logger.warn("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")
            coroutineScope.launch(Dispatchers.Main) {
                offlineModeFailure(
                    onFailure
                )
            }
        } else if (machine.isLocked()) {
            HttpClient.logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
            coroutineScope.launch(Dispatchers.Main) {
                lockedFailure(
                    onFailure
                )
            }
        } else {
            HttpClient.logger.error(
                "there was no api key for an authCall($url), invalidating state and restarting to splash, apiToken present: ${apiAuthToken != null}, refreshToken present: ${safeStore.get(
                    "refresh_token"
                ) != null}",
                Throwable()
            )
            appController.invalidateAndRestart()
        }
        return
    }

    try {
        val respPair: Pair<Int, String> = execCall(method, url, authHeader, content)

        if (respPair.first < 300) {
            coroutineScope.launch(Dispatchers.Default) {
                handleAuthorizedResponse(
                    this@doAuthPut,
                    respPair.second,
                    respClazz,
                    url,
                    onSuccess,
                    onFailure
                )
            }
        } else {
            // A 401 whose body carries one of these markers goes to onFailure as a normal error
            // instead of a restart.
            if (respPair.first == 401 &&
                !respPair.second.contains("Incorrect account email or password") &&
                !respPair.second.contains("email-validation-error") &&
                !respPair.second.contains("otp-required") &&
                !respPair.second.contains("otp-invalid")
            ) {
                HttpClient.logger.error("jwt expired or invalid, restarting app")
                // Neither onSuccess nor onFailure is called on this path.
                return appController.invalidateAndRestart()
            } else if (respPair.first == 503 || respPair.first == 502) {
                HttpClient.logger.error("received ${respPair.first}, show maintenance screen")
                // Neither callback is called for 502 or 503.
                appController.showMaintenanceWindow()
            } else {
                coroutineScope.launch(Dispatchers.Main) {
                    handleErrorResponse(
                        onFailure,
                        respPair.first,
                        respPair.second
                    )
                }
            }
        }
    } catch (e: Exception) {
        // A 423 is recognised only by the exception message text.
        if (e.message?.contains("423") == true) {
            onFailure(Repository.NetworkError(423, e.message ?: ""))
        } else {
            coroutineScope.launch(Dispatchers.Main) {
                notifyFailure(
                    onFailure,
                    e
                )
            }
        }
    }
}

private suspend fun HttpClient.lockedAuthHeader(): Map<String, String>? {
    val authToken = apiAuthToken
    if (authToken == null) {
        return null
    }

    val apiTokenDate = authToken.getDate(parser)
    // a blank token gives no header at all
    if (authToken.isBlank()) {
        return null
    }
    // A token with no parseable date counts as expired.
    val notExpired = apiTokenDate?.isAfter(DateTime.now()) == true
    var authHeader: Map<String, String>? = null
    if (notExpired) {
        authHeader = mapOf(
            "Authorization" to "Bearer $authToken"
        )
    } else {
        // With no refresh token, an expired token is still sent as it is.
        if (safeStore.get("refresh_token") != null) {
            authHeader = refreshedAuthHeader()
        } else {
            authHeader = mapOf(
                "Authorization" to "Bearer $authToken"
            )
        }
    }
    return authHeader
}

private suspend fun HttpClient.refreshedAuthHeader(): Map<String, String>? {
    var authHeader: Map<String, String>? = null
    var refreshToken: String? = null
    // if there is a refresh token then refresh access token
    try {
        refreshToken = safeStore.get("refresh_token")
        // A missing refresh token or date falls back to DateTime(0).
        val refreshDate: DateTime = refreshToken?.getDateAndUserId()?.first
            ?: DateTime(0)
        val notExpired = refreshDate.minus(1000)
            .isBeforeNow

        if (!notExpired) {
            HttpClient.logger.error("cannot refresh token.  refreshtoken date=$refreshDate")
        } else {
            HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
            // The refresh call itself carries no Authorization header.
            val respPair = execCall(
                HttpMethod.Post,
                refreshTokenUrl,
                null,
                TextContent(
                    parser.serialize(
                        mapOf(
                            "refreshToken" to refreshToken
                        )
                    ),
                    contentType = ContentType.Application.Json
                )
            )
            // A failed refresh leaves authHeader null, so doAuthPut takes its no-key path.
            if (respPair.first < 300) {
                val authTokens: AuthTokens = parser.deserialize(respPair.second, AuthTokens::class) as AuthTokens
                // store refresh token and auth token
                if (authTokens.token != null) {
                    // Only non-null values overwrite the stored tokens, so the old refresh token
                    // is kept if none is returned.
                    safeStore.save("auth_token", authTokens.token)
                }
                if (authTokens.refreshToken != null) {
                    safeStore.save(
                        "refresh_token",
                        authTokens.refreshToken
                    )
                }
                authHeader = mapOf(
                    "Authorization" to "Bearer ${authTokens.token}"
                )
            }
        }
    } catch (e: Exception) {
        // Any error during refresh is logged and yields a null header.
        HttpClient.logger.error(
            getSafeMessage(e),
            e
        )
    }
    return authHeader
}
