/*
 * Runs an authenticated HTTP request as a suspending block and routes its result to the caller's
 * callbacks or to app-wide handling. Under the client's refresh mutex it builds a bearer header
 * from the stored API token. If that token has expired, it first exchanges the refresh token for
 * new tokens. Successful bodies are deserialized to respClazz on Default and delivered to
 * onSuccess on Main. Session-level 401s and 502/503 trigger restart or maintenance handling
 * instead of the callbacks, and a missing header leads to a 423 failure or an app restart.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.joda.time.DateTime

class PostSendTxAuthPost(
  val client: HttpClient,
  val httpMethod: io.ktor.http.HttpMethod,
  val url: String,
  val outgoingContent: OutgoingContent,

  val onSuccess: (response: Any) -> Unit,
  val onFailure: (networkError: Any) -> Unit,
  val respClazz: KClass<*>
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(p1: CoroutineScope) {
    var headers: Map<String, String>? = null

    // If the mutex or the API token is null, this block does nothing and headers stays null, so
    // control goes to the no-header branch below.
    client.refreshTokenMutex?.withLock {
      client.apiAuthToken?.also { apiKey ->
        val apiExpiration: DateTime? = client.run { getDate(apiKey, parser) }
        headers = when {
          apiKey.isNullOrBlank() -> null // never logged in
          apiExpiration?.isAfter(DateTime.now()) == true -> {
            // apiToken still valid
            mapOf("Authorization" to "Bearer $apiKey")
          }
          else -> {
            // apiToken is expired
            if (client.safeStore["refresh_token"] != null) {
              try {
                val refreshKey = client.safeStore["refresh_token"]
                // A refresh token without a readable date falls back to the epoch, so it is
                // treated as expired.
                val refreshExpiration =
                  refreshKey?.run { getDateAndUserId(this) }?.first
                    ?: DateTime(
                      0
                    )
                // The refresh token must stay valid for at least one more second, so one expiring
                // 500 ms from now is refused.
                if (refreshExpiration.minus(1000).isAfterNow) {
                  HttpClient.logger.debug("apiToken was expired but there was a refresh token. refreshing token")
                  val (status, respData) = client.run {
                    execCall(
                      HttpMethod.Post, refreshTokenUrl, null,
                      TextContent(
                        parser.serialize(mapOf("refreshToken" to refreshKey)),
                        ContentType.Application.Json
                      )
                    )
                  }
                  // Any status below 300 counts as a successful refresh, and the new tokens are
                  // stored before the header is built.
                  if (status < 300) {
                    val tokens = respData.run { client.parser.deserialize(this, AuthTokens::class) as AuthTokens }
                    // Only non-null values are saved, so a response missing a field leaves the
                    // stored value unchanged.
                    tokens.token?.also { client.safeStore.save("auth_token", it) }
                    tokens.refreshToken?.also { client.safeStore.save("refresh_token", it) }
                    mapOf("Authorization" to "Bearer ${tokens.token}")
                  } else {
                    // A failed refresh yields null headers, which sends the call down the
                    // no-header branch instead of making the request.
                    null
                  }
                } else {
                  HttpClient.logger.error("cannot refresh token.  refreshtoken date=$refreshExpiration")
                  null
                }
              } catch (e: Exception) {
                HttpClient.logger.error(e.safeMessage, e)
                null
              }
            } else {
              mapOf("Authorization" to "Bearer $apiKey") // no refresh token, try to submit the request anyway
            }
          }
        }
      }
    }

    // When headers is null, the elvis run block at the end handles the missing authorization.
    headers?.also { authHeaders ->
      try {
        client.execCall(httpMethod, url, authHeaders, outgoingContent).also { (status, respData) ->
          when {
            status < 300 -> {
              client.coroutineScope.launch(Dispatchers.Default) {
                // Deserialization, including a null result caught by the non-null assertion, is
                // reported through onFailure on Main, and the return keeps onSuccess from running.
                val respObj = try {
                  respData.run { client.parser.deserialize(this, respClazz)!! }
                } catch (e: Exception) {
                  client.coroutineScope.launch(Dispatchers.Main) {
                    onFailure(e)
                  }
                  return@launch
                }

                client.coroutineScope.launch(Dispatchers.Main) {
                  onSuccess(respObj)
                }
              }
            }
            // A 401 whose body carries one of these login or OTP markers skips this branch and
            // reaches onFailure through the else case.
            status == 401 &&
              !respData.contains(
                "Incorrect account email or password"
              ) &&
              !respData.contains("email-validation-error") &&
              !respData.contains("otp-required") &&
              !respData.contains("otp-invalid") -> {

              HttpClient.logger.error("jwt expired or invalid, restarting app")
              client.appController.invalidateAndRestart()
            }
            status == 503 || status == 502 -> {
              HttpClient.logger.error("received $status, show maintenance screen")
              client.appController.showMaintenanceWindow()
            }
            else -> {
              client.coroutineScope.launch(Dispatchers.Main) {
                onFailure(Repository.NetworkError(status, respData))
              }
            }
          }
        }
      } catch (e: Exception) {
        // An exception whose message contains 423 becomes a 423 NetworkError, passed to onFailure
        // directly on the current dispatcher rather than on Main.
        if (e.message?.contains("423") == true) {
          onFailure(Repository.NetworkError(423, e.message ?: ""))
        } else {
          client.coroutineScope.launch(Dispatchers.Main) {
            onFailure(e)
          }
        }
      }
    } ?: run {
      // Comparing with true makes a null flag count as not offline.
      if (client.repository.getBoolean("offline_mode") == true) {
        HttpClient.logger.warn("there was no api key for authCall($url) but we are in offline mode, so dropping request and calling onFailure")
        client.coroutineScope.launch(Dispatchers.Main) {
          onFailure(Repository.NetworkError(423, body = "in tx signing flow and a call needs to be made but offline_mode flag was set. see stacktrace"))
        }
      } else if (client.machine.isLocked) {
        HttpClient.logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
        client.coroutineScope.launch(Dispatchers.Main) {
          onFailure(
            Repository.NetworkError(
              423,
              body = "device is locked. try again when unlocked."
            )
          )
        }
      } else {
        // The fresh Throwable is passed only so the log records the call stack that led here.
        HttpClient.logger.error(
          "there was no api key for an authCall($url), invalidating state and restarting to splash",
          Throwable()
        )
        client.appController.invalidateAndRestart()
      }
    }
  }
}
