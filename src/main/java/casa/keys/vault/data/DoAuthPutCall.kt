/*
 * Sends an authenticated request with any given HTTP method, first working out a Bearer header
 * while holding refreshTokenMutex. The stored apiAuthToken is used if its date is after now;
 * otherwise the stored refresh token is exchanged at refreshTokenUrl and the new tokens are saved
 * to safeStore. With a header, the status code from execCall picks the outcome: parse on success,
 * app restart on most 401s, the maintenance screen on 502 or 503, or onFailure. Without a header,
 * offline mode, a locked machine or an app restart decides the result. Most callbacks run in later
 * coroutineScope launches, so the function can return before they fire.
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

private suspend fun HttpClient.doAuthPutCall(
    httpMethod: HttpMethod,
    url: String,
    outgoingContent: OutgoingContent,
    onSuccess: (Any?) -> Unit,
    onFailure: (Throwable) -> Unit,
    respClazz: KClass<*>
) {
    val httpClient = this
    // A null mutex skips the block and leaves authHeader null, which sends control to the
    // no-header branches at the end.
    val refreshTokenMutex = httpClient.refreshTokenMutex

    val authHeader: Map<String, String>? = refreshTokenMutex?.withLock {
        val apiAuthToken = httpClient.apiAuthToken
        // A token whose date cannot be read gives null, and null != true counts it as expired
        // below.
        val apiTokenExp = apiAuthToken?.let { getDate(it, httpClient.parser) }
        val hasAPITokenFromServer = !apiAuthToken.isNullOrBlank()

        if (!hasAPITokenFromServer) {
            null
        } else if (apiTokenExp?.isAfter(DateTime.now()) != true && safeStore.get("refresh_token") != null) {
            // the api token has expired, fetch a new one with the refresh token
            try {
                // The refresh token is read again inside the try, so a store failure is caught and
                // logged as well.
                val refreshStr = safeStore.get("refresh_token")
                // If the refresh token has no readable date, epoch 0 is used, which always fails
                // the check below.
                val refreshDate: DateTime =
                    refreshStr
                        ?.let { getDateAndUserId(it) }?.first
                        ?: DateTime(0L)

                // A refresh is attempted only while the refresh date minus one second is still
                // ahead.
                if (refreshDate.minus(1 * 1000).isAfterNow) {
                    // Example: refresh date 12:00:10 and now 12:00:05 gives 12:00:09, which is
                    // still ahead, so the refresh runs.
                    HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")

                    // The refresh request sends no headers and only a JSON body holding the
                    // refresh token; the result pairs a status code with the body text.
                    val refreshTokenResult = this.execCall(
                        method = HttpMethod.Post,
                        url = this.refreshTokenUrl,
                        headers = null,
                        content = TextContent(
                            text = this.parser.serialize(mapOf("refreshToken" to refreshStr)),
                            contentType = ContentType.Application.Json)
                    )

                    // Any status below 300 counts as success; anything else leaves the header
                    // null.
                    if (refreshTokenResult.first < 300) {

                        // A body that cannot be deserialized throws into the catch below, which
                        // also yields null.
                        val authTokens = this.parser.deserialize(refreshTokenResult.second, AuthTokens::class) as AuthTokens

                        // Each token is saved only when present, so a response without a refresh
                        // token keeps the old one in safeStore.
                        authTokens.token?.let { safeStore.save("auth_token", it) }
                        authTokens.refreshToken?.let { safeStore.save("refresh_token", it) }

                        // The header uses the token from the response directly rather than reading
                        // it back from the store.
                        mapOf("Authorization" to "Bearer ${authTokens.token}")
                    } else {
                        null
                    }
                } else {
                    HttpClient.logger.error("cannot refresh token.  refreshtoken date=$refreshDate")
                    null
                }
            } catch (e1: Exception) {
                // Any refresh error is logged and swallowed, and a null header then picks a
                // fallback branch.
                HttpClient.logger.error(e1.safeMessage, e1)
                null
            }
        } else {
            mapOf("Authorization" to "Bearer $apiAuthToken")
        }
    }



    if (authHeader != null) {
        try {
            val result = httpClient.execCall(
                method = httpMethod,
                url = url,
                headers = authHeader,
                content = outgoingContent)
            val (respCode, respStr) = result
            if (respCode < 300) {
                //call success
                coroutineScope.launch(Dispatchers.Default) {
                    // Parsing runs on Dispatchers.Default in a separate launch, so this function
                    // does not wait for it.
                    parseResponse(
                        respStr,
                        respClazz,
                        url,
                        onSuccess,
                        onFailure)
                }
            } else if (respCode == 401 && !respStr.contains("Incorrect account email or password") && !respStr.contains("email-validation-error") && !respStr.contains("otp-required") && !respStr.contains("otp-invalid")) {
                // a 401 caused by login, email validation or otp errors is passed on to onFailure instead
                HttpClient.logger.error("jwt expired or invalid, restarting app")
                // Neither this branch nor the 502/503 branch calls onFailure.
                appController.invalidateAndRestart()
            } else if (respCode == 503 || respCode == 502) {
                HttpClient.logger.error("received $respCode, show maintenance screen")
                appController.showMaintenanceWindow()
            } else {
                // Any other status, such as 404, is handed to deliverNetworkError on the Main
                // dispatcher.
                coroutineScope.launch(Dispatchers.Main) {
                    deliverNetworkError(onFailure, respCode, respStr)
                }
            }
        } catch (e: Exception) {
            // Any message containing "423" matches, and here onFailure is called at once on the
            // current thread, not through a Main launch.
            if (e.message?.contains("423") == true ) {
                onFailure(Repository.NetworkError(423, e.message ?: "" ))
            } else {
                coroutineScope.launch(Dispatchers.Main) {
                    deliverException(onFailure, e)
                }
            }
        }
    } else if (httpClient.repository.getBoolean("offline_mode") == true) {
        HttpClient.logger.warn("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")
        coroutineScope.launch(Dispatchers.Main) { deliverOffline(onFailure) }
    } else if (machine.isLocked) {
        HttpClient.logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
        coroutineScope.launch(Dispatchers.Main) { deliverLocked(onFailure) }
    } else {
        // The new Throwable is logged so that the log includes a stack trace from this point.
        HttpClient.logger.error(
            "there was no api key for an authCall($url), invalidating state and restarting to splash, apiToken present: ${httpClient.apiAuthToken != null}, refreshToken present: ${httpClient.safeStore.get("refresh_token") != null}",
            Throwable()
        )
        appController.invalidateAndRestart()
    }
}
