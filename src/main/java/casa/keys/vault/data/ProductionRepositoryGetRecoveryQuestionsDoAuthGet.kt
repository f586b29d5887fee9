package casa.keys.vault.data

import casa.keys.vault.Repository
import casa.keys.vault.safeMessage
import casa.keys.vault.model.AuthTokens
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import java.net.HttpURLConnection
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers.Default
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.joda.time.DateTime

private suspend fun HttpClient.doAuthGet(
  method: HttpMethod,
  urlStr: String,
  content: OutgoingContent,
  success:(Any) -> Unit,
  failure:(Throwable)  -> Unit,
  respType: KClass<*>
) {
  // The lock runs the token check and any refresh for one caller at a time. A null mutex, a
  // missing token or a blank token all give null headers.
  val headers = refreshTokenMutex?.withLock {
    val tokenStr = apiAuthToken

    val tokenDate = tokenStr?.let { getDate(it, parser) }

    if (tokenStr == null || tokenStr.isBlank()) {
      return@withLock null
    }

    //if the api token needed to be refreshed and there is a refresh token
    if(tokenDate?.isAfter(DateTime.now()) != true && safeStore.get("refresh_token") != null) {
      try {
        //check for a refresh token in the safe store and attempt to refresh the api token
        val refreshToken = safeStore.get("refresh_token")
        // A refresh token with no readable date falls back to the epoch, which always fails the
        // next check.
        val refreshTokenDate = refreshToken?.let { getDateAndUserId(it) }?.first ?: DateTime(0L)
        if(refreshTokenDate.minus(1000).isAfterNow) {
          HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
          val refreshResp = execCall(
            HttpMethod.Post,
            refreshTokenUrl,
            null,
            TextContent(
              parser.serialize(mapOf("refreshToken" to refreshToken)),
              ContentType.Application.Json
            )
          )
          val statusCode = refreshResp.first
          val body = refreshResp.second
          // Any refresh status of 300 or above gives null headers, which leads to the offline,
          // locked or invalidate handling below.
          if(statusCode >= 300) {
            null
          } else {
            val authTokens = parser.deserialize(body, AuthTokens::class) as AuthTokens
            authTokens.token?.let {
              safeStore.save("auth_token", it)
            }
            authTokens.refreshToken?.let {
              safeStore.save("refresh_token", it)
            }
            mapOf("Authorization" to "Bearer ${authTokens.token}")
          }
        } else {
          HttpClient.logger.error("cannot refresh token.  refreshtoken date=${refreshTokenDate}")
          null
        }
      } catch(t: Exception) {
        // A refresh exception is logged and becomes null headers; it is not rethrown.
        HttpClient.logger.error(t.safeMessage, t)
        null
      }
    } else {
      mapOf("Authorization" to "Bearer $tokenStr")
    }
  }

  // No failure callback runs on the invalidate path; the app restarts instead.
  if(headers == null) {
    //if there is no api key but we are in offline mode,
    //just return the offline mode error and don't invalidate
    if(repository.getBoolean("offline_mode") == true) {
      HttpClient.logger.warn("there was no api key for authCall(${urlStr}) but we are in offline mode, so dropping request and calling onFailure")
      coroutineScope.launch(Main) {
        deliverOffline(failure)
      }
    } else if(machine.isLocked) {
      HttpClient.logger.warn("there was no api key for authCall(${urlStr}) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
      coroutineScope.launch(Main) {
        deliverLocked(failure)
      }
    } else {
      // The bare Throwable() puts a stack trace in the log.
      HttpClient.logger.error(
        "there was no api key for an authCall(${urlStr}), invalidating state and restarting to splash, apiToken present: ${apiAuthToken != null}, refreshToken present: ${
          safeStore.get(
            "refresh_token"
          ) != null
        }",
        Throwable()
      )
      appController.invalidateAndRestart()
    }
  } else {
    try {
      val resp = execCall(method, urlStr, headers, content)
      // Success is handled on Default and failures on Main, so callbacks can run on different
      // dispatchers.
      if (resp.first < 300) {
        coroutineScope.launch(Default) {
          parseResponse(
            resp.second,
            respType,
            urlStr,
            success,
            failure
          )
        }
      } else {
        //a 401 that is not a login failure because the credentials were wrong, the email
        // wasn't verified or an otp is missing or invalid means the jwt is no longer valid,
        // so get rid of it and make them log in again
        if(resp.first == HttpURLConnection.HTTP_UNAUTHORIZED
          && !(resp.second.contains("Incorrect account email or password")
              || resp.second.contains("email-validation-error")
              ||resp.second.contains("otp-required")
              || resp.second.contains("otp-invalid"))) {
          HttpClient.logger.error("jwt expired or invalid, restarting app")
          appController.invalidateAndRestart()
        } else if(resp.first == HttpURLConnection.HTTP_UNAVAILABLE
        || resp.first == HttpURLConnection.HTTP_BAD_GATEWAY) {
          HttpClient.logger.error("received ${resp.first}, show maintenance screen")
          appController.showMaintenanceWindow()
        } else {
          coroutineScope.launch(Main) {
            deliverNetworkError(
              failure,
              resp.first,
              resp.second
            )
          }
        }
      }
    } catch (e: Exception) {
      // A message containing 423 becomes a Locked network error. This failure is called directly,
      // without switching to Main.
      if (e.message?.contains(HttpStatusCode.Locked.value.toString()) == true) {
        failure(Repository.NetworkError(HttpStatusCode.Locked.value, e.message ?: ""))
      } else {
        coroutineScope.launch(Main) {
          deliverException(
            failure,
            e
          )
        }
      }
    }
  }
}
