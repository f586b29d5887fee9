/*
 * Sends an authenticated HTTP request as an extension on HttpClient, first choosing a Bearer
 * header while holding refreshTokenMutex. The stored apiAuthToken is used while its parsed date is
 * in the future, or when no refresh token is stored. Otherwise the refresh token is exchanged at
 * refreshTokenUrl, and the new tokens are saved to safeStore. Responses below 300 are parsed into
 * respClazz, and 401, 502/503 and other codes each take their own path.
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

suspend fun HttpClient.productionRepositoryDoAuthPost(
    httpMethod: HttpMethod,
    url: String,
    outgoingContent: OutgoingContent,
    onSuccess: (Any) -> Unit,
    onFailure: (Exception) -> Unit,
    respClazz: KClass<*>
) {
    // The mutex keeps concurrent callers from refreshing at the same time. If refreshTokenMutex is
    // null, the block never runs, requestHeaders is null, and the no-token path below is taken.
    val requestHeaders = refreshTokenMutex?.withLock {
        val tmpApiToken = apiAuthToken
        val apiTokenDate = tmpApiToken?.let { getDate(it, parser) }

        when {
            tmpApiToken.isNullOrBlank() -> null

            apiTokenDate != null && apiTokenDate.isAfter(DateTime.now()) -> mapOf(
                HttpHeaders.Authorization to "Bearer $tmpApiToken",
            )

            // An expired or undated token is still sent when there is no refresh token to exchange
            // for it.
            safeStore.get("refresh_token") == null -> mapOf(
                HttpHeaders.Authorization to "Bearer $tmpApiToken",
            )

            else -> try {
                val refreshTokenStr = safeStore.get("refresh_token")
                val refreshTokenDate = refreshTokenStr?.let {
                    // A refresh token whose date cannot be read falls back to epoch 0, which the
                    // check below treats as refreshable.
                    getDateAndUserId(it)?.first
                } ?: DateTime(0L)
                // if refresh token date is still in the future
                if (refreshTokenDate.minus(1000).isAfterNow || refreshTokenDate.isEqual(0L)) {
                    // Reached when the refresh date is more than one second ahead, or is epoch 0.
                    // At 10:00:00, a date of 10:00:02 passes, but 10:00:00.5 does not.
                    HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")

                    val (responseCode, responseBody) = execCall(
                        HttpMethod.Post,
                        refreshTokenUrl,
                        null,
                        TextContent(
                            text = parser.serialize(mapOf("refreshToken" to refreshTokenStr)),
                            contentType = ContentType.Application.Json
                        )
                    )

                    if (responseCode >= 300) {
                        null
                    } else {
                        val authTokens = parser.deserialize(
                            string = responseBody,
                            clazz = AuthTokens::class
                        ) as AuthTokens

                        // Each token is saved only when the response carries it, so a response
                        // without refreshToken keeps the previously stored one.
                        authTokens.token?.let { safeStore.save("auth_token", it) }
                        authTokens.refreshToken?.let { safeStore.save("refresh_token", it) }
                        mapOf(
                            HttpHeaders.Authorization to "Bearer ${authTokens.token}",
                        )
                    }
                } else {
                    HttpClient.logger.error("cannot refresh token.  refresh token present=${refreshTokenStr != null}, refreshtoken date=$refreshTokenDate")
                    null
                }
            } catch (e: Exception) {
                // Any failure while refreshing, including a deserialize error or a failed cast, is
                // logged and becomes no header.
                HttpClient.logger.error(e.safeMessage, e)
                null
            }
        }
    }
    if (requestHeaders == null) {
        if (repository.getBoolean("offline_mode") == true) {
            HttpClient.logger.warn("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")
            coroutineScope.launch(Dispatchers.Main) {
                deliverOffline(onFailure)
            }
            return
        }
        if (machine.isLocked) {
            HttpClient.logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
            coroutineScope.launch(Dispatchers.Main) {
                deliverLocked(onFailure)
            }
            return
        }
        HttpClient.logger.error("there was no api key for an authCall($url), invalidating state and restarting to splash, apiToken present: ${apiAuthToken != null}, refreshToken present: ${safeStore.get("refresh_token") != null}", Throwable())
        appController.invalidateAndRestart()
        return
    }
    try {
        val (responseCode, httpRespStr) = execCall(
            httpMethod, url, requestHeaders, outgoingContent
        )
        // Parsing runs on Dispatchers.Default. The result is force-unwrapped, so a null parse
        // result throws inside that coroutine instead of reaching onSuccess.
        if (responseCode < 300) {
            coroutineScope.launch(Dispatchers.Default) {
                parseResponse<Any?>(httpRespStr, respClazz, url, { r ->
                    onSuccess(r!!)
                }, onFailure)
            }
            return
        }
        // A 401 whose body contains none of these login or OTP markers is treated as a bad session
        // and restarts the app. A 401 with a marker falls through to deliverNetworkError, so the
        // caller sees it.
        if (responseCode == 401 && !httpRespStr.contains("Incorrect account email or password") && !httpRespStr.contains(
                "email-validation-error"
            ) && !httpRespStr.contains("otp-required") && !httpRespStr.contains("otp-invalid")
        ) {
            HttpClient.logger.error("jwt expired or invalid, restarting app")
            appController.invalidateAndRestart()
        } else
            if (responseCode == 503 || responseCode == 502) {
                HttpClient.logger.error("received $responseCode, show maintenance screen")
                appController.showMaintenanceWindow()
            } else {
                coroutineScope.launch(Dispatchers.Main) {
                    deliverNetworkError(onFailure, responseCode, httpRespStr)
                }
            }
    } catch (e: Exception) {
        // An exception whose message mentions 423 becomes NetworkError(423) and is reported on the
        // calling coroutine, without switching to Main.
        if (e.message?.contains("423") == true) {
            onFailure(Repository.NetworkError(423, e.message ?: ""))
        } else {
            coroutineScope.launch(Dispatchers.Main) {
                deliverException(onFailure, e)
            }
        }
    }
}
