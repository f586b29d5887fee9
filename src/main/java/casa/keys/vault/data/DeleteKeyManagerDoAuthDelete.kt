/*
 * Sends an authenticated request and routes the outcome to callbacks or to app-wide screens. The
 * bearer header is built while holding the client's refresh mutex: a valid access token is used as
 * is, and an expired one is exchanged when the stored refresh token is still in date. Other paths
 * yield no header. With no header nothing is sent: offline mode and a locked machine report
 * through onFailure, and in any other case the app resets.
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

  suspend inline fun deleteKeyManagerDoAuthDelete(
    client: HttpClient,
    httpMethod: HttpMethod,
    url: String,
    body: OutgoingContent,
    noinline onSuccess: (Any) -> Unit,
    noinline onFailure: (Exception) -> Unit,
    respClazz: KClass<*>
  ) {
    // When the client has no mutex, the safe call gives null and the request takes the no-header
    // path. Holding the lock makes concurrent callers wait while a single refresh runs.
    var headers = client.refreshTokenMutex?.withLock {
      var apiToken = client.apiAuthToken
      if (apiToken == null) {
        null
      } else {
        // The date is read before the blank check, and a token whose date cannot be read counts as
        // expired below.
        val date = getDate(apiToken, client.parser)
        if (apiToken.isBlank()) {
          null
        } else if (date?.isAfter(DateTime.now()) != true) {
          // expired token: refresh it when a refresh token is stored, otherwise send it as it is
          val refreshToken = client.safeStore["refresh_token"]
          if (refreshToken == null) {
            return@withLock mapOf("Authorization" to "Bearer $apiToken")
          } else {
            try {
              val currentRefreshToken = client.safeStore["refresh_token"]
              var refreshTokenDate = DateTime(0L)
              try {
                // The first element of the pair is used as the refresh token's date. A missing
                // token or a null date falls back to the epoch, which fails the check below.
                val tmp = currentRefreshToken?.let { getDateAndUserId(it)?.first }
                refreshTokenDate = tmp ?: DateTime(0L)
              } catch (e: Exception) {
                HttpClient.logger.error(e.safeMessage, e)
                return@withLock null
              }

              // An epoch date never passes this check.
              if (refreshTokenDate.minus(1 * 1000).isAfterNow) {
                HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
                // Reaching this line needs the refresh token's date to be more than one second
                // ahead, so a date 500 ms from now is refused. The old refresh token is posted as
                // JSON with no auth header.
                val (code, responseBody) = client.execCall(HttpMethod.Post, client.refreshTokenUrl, null, TextContent(client.parser.serialize(mapOf("refreshToken" to currentRefreshToken)), ContentType.Application.Json))
                try {
                  if (code < 300) {
                    val newTokens = client.parser.deserialize(responseBody, AuthTokens::class) as AuthTokens
                    // Each token is saved only when present, so a response without a refresh token
                    // keeps the old one.
                    newTokens.token?.let { client.safeStore.save("auth_token", it) }
                    newTokens.refreshToken?.let { client.safeStore.save("refresh_token", it) }
                    return@withLock mapOf("Authorization" to "Bearer ${newTokens.token}")
                  } else {
                    return@withLock null
                  }
                } catch (e: Exception) {
                  // A parse or save failure is only logged, so control falls through to the null
                  // at the end of the expired branch.
                  HttpClient.logger.error(e.safeMessage, e)
                }

              } else {
                HttpClient.logger.error("cannot refresh token.  refresh token present=${currentRefreshToken != null}, refreshtoken date=$refreshTokenDate")
              }
            } catch (e: Exception) {
              HttpClient.logger.error(e.safeMessage, e)
              return@withLock null
            }
          }
          null
        } else {
          mapOf("Authorization" to "Bearer $apiToken")
        }
      }
    }

    if (headers == null) {
      // Offline mode drops the request without resetting state, and onFailure runs on the main
      // dispatcher through deliverOffline.
      if(client.repository.getBoolean("offline_mode") == true) {
          HttpClient.logger.warn("there was no api key for authCall(${url}) but we are in offline mode, so dropping request and calling onFailure")
          client.coroutineScope.launch(Dispatchers.Main) {
              deliverOffline(onFailure)
          }
          return
      }

      // A locked machine may keep stored tokens out of reach, so the caller gets a failure instead
      // of the app being reset.
      if(client.machine.isLocked) {
        HttpClient.logger.warn("there was no api key for authCall(${url}) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
        client.coroutineScope.launch(Dispatchers.Main) {
          deliverLocked(onFailure)
        }
      } else {

        HttpClient.logger.error("there was no api key for an authCall($url), invalidating state and restarting to splash, apiToken present: ${client.apiAuthToken != null}, refreshToken present: ${client.safeStore["refresh_token"] != null}", Throwable())
        client.appController.invalidateAndRestart()
      }
      return
    }


      try {
        val (responseCode, responseBody) = client.execCall(httpMethod, url, headers, body)
        if (responseCode < 300) {
          // Parsing runs off the main thread, and parseResponse receives both callbacks.
          client.coroutineScope.launch(Dispatchers.Default) {
            client.parseResponse(responseBody, respClazz, url, onSuccess, onFailure)
          }
        } else {
          // account, email validation and OTP errors reach onFailure like any other error
          if(responseCode == 401 && !(responseBody.contains("Incorrect account email or password") || responseBody.contains("email-validation-error")  || responseBody.contains("otp-required")  || responseBody.contains("otp-invalid"))) {
            HttpClient.logger.error("jwt expired or invalid, restarting app")
            client.appController.invalidateAndRestart()
            return
          } else if(responseCode == 503 || responseCode == 502) {
            // A 502 or 503 shows the maintenance window, and onFailure is never called.
            HttpClient.logger.error("received $responseCode, show maintenance screen")
            client.appController.showMaintenanceWindow()

          } else {
            client.coroutineScope.launch(Dispatchers.Main) {
              deliverNetworkError(onFailure, responseCode, responseBody)
            }
          }
        }
      } catch (e: Exception) {

        // A message containing 423 becomes a NetworkError with code 423, delivered synchronously
        // on the calling coroutine. Other exceptions go to the main dispatcher.
        if(e.message?.contains("423") == true) {
            onFailure(Repository.NetworkError(423, e.message?:""))
        } else {
            client.coroutineScope.launch(Dispatchers.Main) {
                deliverException(onFailure, e)
            }
        }
      }

  }
