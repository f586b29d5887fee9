/*
 * Sends an authenticated request and routes its outcome. It first builds a bearer header under the
 * client's refresh mutex, refreshing and saving new tokens when the API token has expired and a
 * refresh token is still valid, then runs the call and branches on the status code. Success bodies
 * are parsed on the Default dispatcher. Most failures reach onFailure on Main, but a missing key
 * while online and unlocked, or a 401 without a credential error marker, invalidates and restarts
 * the app, and 502 or 503 shows the maintenance window.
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

suspend fun doAuthGetDevice(
    client: HttpClient,
    method: HttpMethod,
    url: String,
    content: OutgoingContent,
    onSuccess: (Any?) -> Unit,
    onFailure: (Exception) -> Unit,
    respClazz: KClass<*>
) {
    val headers = authHeaders(client)
    if (headers == null) {
        // A null offline_mode flag counts as false, so the code falls through to the lock check.
        if (client.repository.getBoolean("offline_mode") == true) {
            HttpClient.logger.warn("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")
            client.coroutineScope.launch(Dispatchers.Main) { deliverOffline(onFailure) }
        } else if (client.machine.isLocked) {
            HttpClient.logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
            client.coroutineScope.launch(Dispatchers.Main) { deliverLocked(onFailure) }
        } else {
            HttpClient.logger.error("there was no api key for an authCall($url), invalidating state and restarting to splash, apiToken: ${client.apiAuthToken?.let { "<redacted>" }}, refreshToken: ${client.safeStore.get("refresh_token")?.let { "<redacted>" }}", Throwable())
            client.appController.invalidateAndRestart()
        }
        return
    }
    try {
        val (code, resp) = client.execCall(method, url, headers, content)
        // Any code below 300 counts as success; for example 204 is parsed too.
        if (code < 300) {
            client.coroutineScope.launch(Dispatchers.Default) {
                client.parseResponse(resp, respClazz, url, onSuccess, onFailure)
            }
            return
        }
        // A 401 whose body names a login, email or OTP error goes to the else branch and reaches
        // onFailure as a network error instead of forcing a restart.
        if (code == 401 && !resp.contains("Incorrect account email or password")
            && !resp.contains("email-validation-error")
            && !resp.contains("otp-required") && !resp.contains("otp-invalid")
        ) {
            HttpClient.logger.error("jwt expired or invalid, restarting app")
            client.appController.invalidateAndRestart()
        } else {
            if (code == 503 || code == 502) {
                HttpClient.logger.error("received $code, show maintenance screen")
                client.appController.showMaintenanceWindow()
            } else {
                client.coroutineScope.launch(Dispatchers.Main) { deliverNetworkError(onFailure, code, resp) }
            }
        }
    } catch (e: Exception) {
        // The 423 status is found only by searching the exception message, and this failure is
        // delivered directly instead of being posted to Main.
        if (e.message?.contains("423") == true) {
            onFailure(Repository.NetworkError(423, e.message ?: ""))
        } else {
            client.coroutineScope.launch(Dispatchers.Main) { notifyException(onFailure, e) }
        }
    }
}

/**
 * If refreshTokenMutex is null, the safe call skips the lookup and yields null, which sends the
 * request down the missing-key path.
 */
private suspend fun authHeaders(client: HttpClient): Map<String, String>? =
    client.refreshTokenMutex?.withLock { getAuthHeaders(client) }

private suspend fun getAuthHeaders(client: HttpClient): Map<String, String>? {
    val apiToken = client.apiAuthToken
    val apiTokenDate = if (apiToken != null) getDate(apiToken, client.parser) else null
    // The branches are checked in order. A blank token gives no header. A token dated in the
    // future is used as is. With no refresh token, the current token is sent even when expired or
    // undated. Otherwise a refresh is attempted.
    return when {
        apiToken.isNullOrBlank() -> null
        apiTokenDate != null && apiTokenDate.isAfter(DateTime.now()) ->
            mapOf(HttpHeaders.Authorization to "Bearer $apiToken")
        client.safeStore.get("refresh_token") == null ->
            mapOf(HttpHeaders.Authorization to "Bearer $apiToken")
        else -> refreshHeaders(client)
    }
}

private suspend fun refreshHeaders(client: HttpClient): Map<String, String>? {
    try {
        val refreshTokenStr = client.safeStore.get("refresh_token")
        // an unknown refresh token date falls back to the epoch
        val refreshTokenDate = if (refreshTokenStr != null) {
            getDateAndUserId(refreshTokenStr)?.first ?: DateTime(0)
        } else DateTime(0)
        // Refreshes only while the refresh token's date, less one second, is still ahead.
        if (refreshTokenDate.minus(1000).isAfterNow) {
            HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
            val refreshResp =
                client.execCall(
                    HttpMethod.Post, client.refreshTokenUrl, null,
                    TextContent(
                        client.parser.serialize(mapOf("refreshToken" to refreshTokenStr)),
                        contentType = ContentType.Application.Json
                    )
                )
            val resp = refreshResp.second
            // Tokens are saved only on a status below 300, and each one only if it is present. A
            // failed refresh response or any exception returns null, like an unusable refresh
            // token.
            if (refreshResp.first < 300) {
                val tokens: AuthTokens =
                    client.parser.deserialize(resp, AuthTokens::class) as AuthTokens
                tokens.token?.let { client.safeStore.save("auth_token", it) }
                tokens.refreshToken?.let { client.safeStore.save("refresh_token", it) }
                return mapOf(HttpHeaders.Authorization to "Bearer ${tokens.token}")
            }
        } else {
            HttpClient.logger.error("cannot refresh token.  refresh token str=${refreshTokenStr?.let { "<redacted>" }}, refreshtoken date=$refreshTokenDate")
        }
    } catch (e: Exception) {
        HttpClient.logger.error(e.safeMessage, e)
    }
    return null
}
