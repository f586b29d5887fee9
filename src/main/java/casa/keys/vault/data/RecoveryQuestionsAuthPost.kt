/*
 * Sends one authenticated request: under the client's refresh mutex it chooses a bearer header
 * from the stored API token, or from a refresh call when that token's date is missing or past, and
 * then sends the request. With no header, it reports a 423 error when the app is offline or the
 * device is locked; otherwise it invalidates the app and restarts. Responses go to parseResponse,
 * onFailure, an app restart or the maintenance screen.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository
import casa.keys.vault.data.HttpClient.Companion.logger
import casa.keys.vault.model.AuthTokens
import casa.keys.vault.safeMessage
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.joda.time.DateTime
import kotlin.reflect.KClass

/**
 * respClazz is handed to parseResponse as the type a successful body is read into.
 */
class RecoveryQuestionsAuthPost(private val client: HttpClient, private val httpMethod: HttpMethod, private val url: String,
                            private val outgoingContent: OutgoingContent, private val onSuccess: (Any)->Unit, private val onFailure: (Any)->Unit,
                            private val respClazz: KClass<out Any>) {
  suspend fun invoke(scope: CoroutineScope) {

    var headers: Map<String, String>? = null
    // If refreshTokenMutex is null, this block is skipped and headers stays null, so the no-key
    // branch runs; holding the lock stops calls that share this mutex from refreshing at the same
    // time.
    client.refreshTokenMutex?.withLock {
      val token = client.apiAuthToken
      val tokenExp = token?.let { getDate(it, client.parser) }

      // A null or blank token leaves headers null, even when a refresh token is stored.
      if(!token.isNullOrBlank()) {
        if (tokenExp != null && tokenExp.isAfter(DateTime.now())) {
          headers = mapOf("Authorization" to "Bearer $token")
        } else if (client.safeStore.get("refresh_token") != null) {
          // the api token is missing a date or has expired, so try the stored refresh token
          try {
            val refreshToken = client.safeStore.get("refresh_token")
            // A refresh token without a readable date falls back to DateTime(0), which the next
            // check lets through.
            val refreshDate = refreshToken?.let { getDateAndUserId(it) }?.first ?: DateTime(0L)
            // A refresh runs when the date is unknown or lies more than one second ahead; for
            // example, a date 500 ms from now gives now minus 500 ms, which is not after now, so
            // the else branch only logs.
            if (refreshDate.millis == 0L || refreshDate.minus(1000).isAfterNow) {
              logger.debug("apiToken was expired but there was a refresh token. refreshing token")
              val respPair = client.execCall(HttpMethod.Post, client.refreshTokenUrl, null, TextContent(client.parser.serialize(mapOf("refreshToken" to refreshToken)), ContentType.Application.Json))
              val respCode = respPair.first
              val respBody = respPair.second
              // A status of 300 or more leaves headers null; on success both new tokens are saved
              // before the header is built.
              if (respCode < 300) {
                val resp = client.parser.deserialize(respBody, AuthTokens::class) as AuthTokens
                if (resp.token != null) {
                  client.safeStore.save("auth_token", resp.token!!)
                }
                if (resp.refreshToken != null) {
                  client.safeStore.save("refresh_token", resp.refreshToken!!)
                }
                headers = mapOf("Authorization" to "Bearer ${resp.token}")
              }
            } else {
              logger.error("cannot refresh token.  refresh token str=${if (refreshToken != null) "<redacted>" else null}, refreshtoken date=${refreshDate}")
            }
          } catch (e: Exception) {
            // Refresh errors are logged and not rethrown, so control falls through to the
            // no-header handling.
            logger.error(e.safeMessage, e)
          }
        } else {
          // With no refresh token stored, the existing token is still sent, even though its date
          // is missing or past.
          headers = mapOf("Authorization" to "Bearer $token")
        }
      }
    }

    // Offline mode and a locked device both report 423, told apart by -7777 and -7778, with
    // onFailure run on Main.
    if (headers == null) {
      if (client.repository.getBoolean("offline_mode") == true) {
        logger.warn("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")
        client.coroutineScope.launch(Dispatchers.Main) {
          onFailure(Repository.NetworkError(423, "-7777"))
        }
      } else if (client.machine.isLocked) {
        logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
        client.coroutineScope.launch(Dispatchers.Main) {
          onFailure(Repository.NetworkError(423, "-7778"))
        }
      }else {
        logger.error("there was no api key for an authCall($url), invalidating state and restarting to splash, apiToken: ${if (client.apiAuthToken != null) "<redacted>" else null}, refreshToken: ${if (client.safeStore.get("refresh_token") != null) "<redacted>" else null}", Throwable())
        client.appController.invalidateAndRestart()
      }
    } else {
      try {
        val respPair = client.execCall(httpMethod, url, headers, outgoingContent)
        val respCode = respPair.first
        val respBody = respPair.second
        // A successful body is parsed on the Default dispatcher; parseResponse is given both
        // callbacks, and the return skips the error handling below.
        if (respCode < 300) {
          client.coroutineScope.launch(Dispatchers.Default) {
            client.parseResponse(respBody, respClazz, url, onSuccess, onFailure)
          }
          return
        } else if (respCode == 401 && !(respBody.contains("Incorrect account email or password") ||
              respBody.contains("email-validation-error") || respBody.contains("otp-required") || respBody.contains("otp-invalid"))) {
          // A 401 whose body has none of the credential or OTP markers counts as a rejected token;
          // bodies with those markers fall through to onFailure.
          logger.error("jwt expired or invalid, restarting app")
          client.appController.invalidateAndRestart()
          return
        }
        // 502 and 503 show the maintenance screen without calling onFailure.
        if (respCode == 503 || respCode == 502) {
          logger.error("received $respCode, show maintenance screen")
          client.appController.showMaintenanceWindow()
        } else {
          client.coroutineScope.launch(Dispatchers.Main) {
            onFailure(Repository.NetworkError(respCode, respBody))
          }
        }
      } catch (e: Exception) {
        // An exception whose message contains 423 becomes a 423 NetworkError, delivered directly
        // on the current thread rather than launched on Main.
        if(e.message?.contains("423")?:false) {
          onFailure(Repository.NetworkError(423,e.message?:""))
        } else {
          client.coroutineScope.launch(Dispatchers.Main) {
            onFailure(e)
          }
        }
      }
    }


  }
}
