/*
 * Sends an HTTP request with a bearer token and routes the result to callbacks or to app-wide
 * recovery. authorizedGet first gets a header from authHeaders, which holds refreshTokenMutex
 * while it checks the stored api token and may swap a refresh token for new tokens. Without a
 * header, the request is never sent. Otherwise the status code decides between delivering the
 * body, restarting, maintenance and onFailure.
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

internal suspend fun HttpClient.authorizedGet(method:HttpMethod, url:String, content:OutgoingContent,
	onSuccess:(Any)->Unit, onFailure:(Any)->Unit, respClazz:KClass<*>) {
	val authHeaders = authHeaders()
	// A null header ends the call here, and only the offline and locked branches ever reach
	// onFailure.
	if(authHeaders == null) {
		if(repository.getBoolean("offline_mode") == true) {
			HttpClient.logger.warn("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")
			coroutineScope.launch(kotlinx.coroutines.Dispatchers.Main) {
				notifyOffline(onFailure)
			}
		}
		else if(machine.isLocked) {
			HttpClient.logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
			coroutineScope.launch(kotlinx.coroutines.Dispatchers.Main) {
				notifyLocked(onFailure)
			}
		}
		else {
			HttpClient.logger.error("there was no api key for an authCall($url), invalidating state and restarting to splash, apiToken: ${apiAuthToken?.let { "<redacted>" }}, refreshToken: ${safeStore.get("refresh_token")?.let { "<redacted>" }}", Throwable())
			appController.invalidateAndRestart()
		}
		return
	}
	try {
		val (code, returnBody) = execCall(method, url, authHeaders, content)
		when {
			// Any status below 300, such as 204, counts as success and is decoded on the Default
			// dispatcher.
			code < 300 -> coroutineScope.launch(Dispatchers.Default) { deliverResponse(returnBody, respClazz, url, onSuccess, onFailure)  }
			// a 401 caused by login or otp input errors is passed to onFailure instead of restarting
			code == 401 && (returnBody.contains("Incorrect account email or password").not() && returnBody.contains("email-validation-error").not() && returnBody.contains("otp-required").not() && returnBody.contains("otp-invalid").not()) -> {
				HttpClient.logger.error("jwt expired or invalid, restarting app")
				appController.invalidateAndRestart()
			}
			// The range is inclusive, so only 502 and 503 show maintenance, while 500 or 504 reach
			// onFailure.
			code in 502..503 -> {
				HttpClient.logger.error("received $code, show maintenance screen")
				appController.showMaintenanceWindow()
			}
			else -> coroutineScope.launch(Dispatchers.Main) { deliverNetworkError(onFailure, code, returnBody) }
		}
	}
	catch(e:Exception) {
		// An exception whose message mentions 423 becomes NetworkError(423) and is passed to
		// onFailure directly on the calling coroutine.
		if(e.message?.contains("423") == true) {
			onFailure(Repository.NetworkError(423, e.message?:""))
		}
		else {
			coroutineScope.launch(Dispatchers.Main) { deliverException(onFailure, e) }
		}
	}
}

// Returns the authorization header, refreshing an expired api token when a refresh token is stored.
private suspend fun HttpClient.authHeaders():Map<String, String>? = refreshTokenMutex?.withLock {
	// A missing mutex or missing api token yields null, which makes authorizedGet drop the
	// request.
	val apiToken = apiAuthToken ?: return@withLock null
	val tokenDate = getDate(apiToken, parser)
	when {
		apiToken.isBlank() -> null
		(tokenDate != null && tokenDate.isAfter(DateTime.now())) -> mapOf("Authorization" to "Bearer $apiToken")
		(safeStore.get("refresh_token") == null) -> mapOf("Authorization" to "Bearer $apiToken")
		else -> try {
			val refreshTokenStr = safeStore.get("refresh_token")
			// Without a parsable refresh token date, the epoch is used, so the refresh is refused
			// and null returned.
			val refreshTokenDate = refreshTokenStr?.let { getDateAndUserId(it)?.first } ?: DateTime(0L)
			// This refreshes only when the refresh token stays valid beyond one second from now; a
			// date 500 ms ahead is rejected.
			if(refreshTokenDate.minus(1000).isAfterNow) {
				HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
				val jsonBody = parser.serialize(mapOf("refreshToken" to refreshTokenStr))
				val (code, body) = execCall(HttpMethod.Post, refreshTokenUrl, null, TextContent(jsonBody, ContentType.Application.Json))
				if(code < 300) {
					val at = parser.deserialize(body, AuthTokens::class) as AuthTokens
					// Each token is saved only when present, so an absent new refresh token keeps
					// the old one.
					at.token?.let{safeStore.save("auth_token", it)}
					at.refreshToken?.let{safeStore.save("refresh_token", it)}
					mapOf("Authorization" to "Bearer ${at.token}")
				}
				else {
					null
				}
			}
			else {
				HttpClient.logger.error("cannot refresh token.  refresh token str=${refreshTokenStr?.let { "<redacted>" }}, refreshtoken date=$refreshTokenDate")
				null
			}
		} catch(e:Exception) {
			HttpClient.logger.error(e.safeMessage, e)
			null
		}
	}
}
