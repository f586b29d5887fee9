/*
 * Runs one authenticated HTTP call. invoke first gets an Authorization header from
 * refreshedAuthorization while holding the client's refresh mutex, so concurrent calls do not
 * refresh at the same time. It then executes the request and routes the outcome. Successful
 * responses are parsed on the Default dispatcher, and most failures reach onFailure on Main. A
 * missing token, a plain 401, a 502 or a 503 instead restarts the app or shows the maintenance
 * window, without any callback.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository
import casa.keys.vault.data.HttpClient.Companion.logger
import casa.keys.vault.safeMessage
import casa.keys.vault.model.AuthTokens
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.joda.time.DateTime

class DeviceSignaturesAuthCall(
  val client: HttpClient,
  val method: HttpMethod,
  val url: String,
  val content: OutgoingContent,
  val onSuccess: (Any) -> Unit,
  val onFailure: (Any) -> Unit,
  val respClazz: KClass<*>,
) {
  suspend operator fun invoke() {
    // If refreshTokenMutex is null the block never runs and headers stays null, which takes the
    // same path as a missing token.
    val headers: Map<String, String>? = client.refreshTokenMutex?.withLock {
      refreshedAuthorization()
    }

    // With no header, offline mode and a locked device each report failure through onFailure.
    // Otherwise the app state is invalidated and restarted, and no callback fires.
    if (headers == null) {
      val offlineMode = client.repository.getBoolean("offline_mode") == true
      if (offlineMode) {
        logger.warn("there was no api key for authCall(${url}) but we are in offline mode, so dropping request and calling onFailure")
        client.coroutineScope.launch(Dispatchers.Main) {
          deliverOffline(onFailure)
        }
        return
      }

      if (client.machine.isLocked) {
        logger.warn("there was no api key for authCall($url) but the device is locked so its possible we just could not get it. throwing exception instead of logging out.")
        client.coroutineScope.launch(Dispatchers.Main) {
          deliverLocked(onFailure)
        }
        return
      }

      // The fresh Throwable is passed only so the current stack trace is logged.
      logger.error(
        "there was no api key for an authCall(${url}), invalidating state and restarting to splash, " +
            "apiToken present: ${client.apiAuthToken != null}, " +
            "refreshToken present: ${client.safeStore.get("refresh_token") != null}",
        Throwable()
      )

      client.appController.invalidateAndRestart()
      return
    }

    try {
      val (code, respStr) = client.execCall(method, url, headers, content)

      when {
        // Any code below 300 counts as success. parseResponse receives both callbacks and runs on
        // Default, off the calling coroutine.
        code < 300 -> {
          client.coroutineScope.launch(Dispatchers.Default) {
            client.parseResponse(respStr, respClazz, url, onSuccess, onFailure)
          }
          return
        }

        // A 401 whose body has none of the listed credential or OTP markers is treated as a bad
        // JWT. A 401 that has one of them falls to the else branch and reaches onFailure.
        code == HttpStatusCode.Unauthorized.value &&
            !respStr.contains("Incorrect account email or password") &&
            !respStr.contains("email-validation-error") &&
            !respStr.contains("otp-required") &&
            !respStr.contains("otp-invalid") -> {
          logger.error("jwt expired or invalid, restarting app")
          client.appController.invalidateAndRestart()
          return
        }

        // Both 503 and 502 open the maintenance window; onFailure is not called.
        code == HttpStatusCode.ServiceUnavailable.value || code == HttpStatusCode.BadGateway.value -> {
          logger.error("received $code, show maintenance screen")
          client.appController.showMaintenanceWindow()
          return
        }

        else -> {
          client.coroutineScope.launch(Dispatchers.Main) {
            deliverNetworkError(onFailure, code, respStr)
          }
          return
        }
      }
    } catch (e: Exception) {
      // When an exception message contains 423, onFailure gets a NetworkError(423) directly on the
      // current coroutine instead of being switched to Main.
      if (e.message?.contains("423") == true) {
        onFailure(Repository.NetworkError(423, e.message ?: ""))
        return
      }

      client.coroutineScope.launch(Dispatchers.Main) {
        deliverException(onFailure, e)
      }
    }
  }

  /**
   * Returns an Authorization header map, or null when no usable token exists. A missing or blank
   * api token gives null, and an unexpired JWT is used as is. Otherwise a stored refresh token is
   * exchanged for new tokens. If no refresh token is stored, the current token is sent anyway.
   */
  private suspend fun refreshedAuthorization(): Map<String, String>? {
    val token = client.apiAuthToken
    // A null date here skips the still-valid shortcut below.
    val jwt = token?.let { getDate(it, client.parser) }

    // if we have no API Token, there is no chance, abort
    if (token == null || token.isBlank()) {
      return null
    }

    // if the token is also still valid, just go with it
    if (jwt != null && jwt.isAfter(DateTime.now())) {
      val bearer = "Bearer $token"
      return mapOf("Authorization" to bearer)
    }

    // if we have a refresh token, we can try that first
    if (client.safeStore.get("refresh_token") != null) {
      try {
        val refreshTokenStr = client.safeStore.get("refresh_token")
        // A missing or unparsable refresh token date falls back to epoch 0, which lies in the
        // past, so the check below returns null.
        val refreshTokenDate =
          refreshTokenStr?.let { getDateAndUserId(it) }?.first ?: DateTime(0L)

        // we check if that is about to expire
        if (refreshTokenDate.minus(1000L).isBeforeNow) {
          logger.error("cannot refresh token.  refreshtoken date=$refreshTokenDate")
          return null
        } else {
          logger.debug("apiToken was expired but there was a refresh token. refreshing token")
          // The refresh request carries no auth headers, only the refresh token as a JSON body.
          val (code, respStr) = client.execCall(
            HttpMethod.Post,
            client.refreshTokenUrl,
            null,
            TextContent(
              client.parser.serialize(
                mapOf("refreshToken" to refreshTokenStr)
              ),
              ContentType.Application.Json
            )
          )

          // Any refresh status of 300 or more yields null, which sends invoke down the no-header
          // path.
          if (code >= 300) {
            return null
          }

          val tokens = client.parser.deserialize(respStr, AuthTokens::class) as AuthTokens
          tokens.token?.also { client.safeStore.save("auth_token", it) }
          // Each returned token is saved only if present, so a response without refreshToken keeps
          // the stored one.
          tokens.refreshToken?.also { client.safeStore.save("refresh_token", it) }

          val bearer = "Bearer ${tokens.token}"
          return mapOf("Authorization" to bearer)
        }
      } catch (e: Exception) {
        // Any failure while refreshing, including deserialization or the cast, is logged and
        // yields null.
        logger.error(e.safeMessage, e)
        return null
      }
    } else {
      // With no refresh token stored, the expired or undated token is still sent unchanged.
      val bearer = "Bearer $token"
      return mapOf("Authorization" to bearer)
    }
  }
}
