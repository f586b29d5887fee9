/*
 * Registers a user by POSTing a JSON body that holds the email, the password, an agreedToTerms
 * flag and an optional name, then routes the result by status code. Success codes are parsed by
 * parseRegisterResponse on the default dispatcher. Other codes either restart the app, show a
 * maintenance window or reach onFailure as a NetworkError.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

internal suspend fun ProductionRepository.postRegisterCall(
        email: String,
        password: String,
        name: String?,
        onSuccess: (Any?) -> Unit,
        onFailure: (Exception) -> Unit
) {
    val payload = mutableMapOf<String, Any>(
            "email" to email,
            "password" to password,
            "agreedToTerms" to true
    )
    // The name key is added only when a name is given, so a null name leaves it out of the JSON.
    if (name != null) payload["name"] = name
    val content = TextContent(parser.serialize(payload), ContentType.Application.Json)
    val endPoint = "/api/users/silver"
    val method = HttpMethod.Post
    val url = "$baseUrl$endPoint"
    try {
        val clazz: KClass<Any> = Any::class
        val response = httpClient.execCall(method, url, null, content)
        val responseCode = response.first
        val bodyString = response.second
        // Any code below 300 counts as success, for example 201. Parsing is moved off the current
        // coroutine, and the parser posts its callbacks back to Main.
        if (responseCode < 300) {
            httpClient.coroutineScope.launch(Dispatchers.Default) {
                httpClient.parseRegisterResponse(
                        bodyString = bodyString,
                        clazz = clazz,
                        url = url,
                        onSuccess = onSuccess,
                        onFailure = onFailure)
            }
        } else {
            // A 401 restarts the app only when the body has none of the known login,
            // email-validation or one-time-password markers. A 401 that has one of them falls
            // through to onFailure.
            if (responseCode == 401
                    && !bodyString.contains("Incorrect account email or password")
                    && !bodyString.contains("email-validation-error")
                    && !bodyString.contains("otp-required")
                    && !bodyString.contains("otp-invalid")) {
                HttpClient.logger.error("jwt expired or invalid, restarting app")
                httpClient.appController.invalidateAndRestart()
            } else if (responseCode == 503 || responseCode == 502) {
                HttpClient.logger.error("received $responseCode, show maintenance screen")
                httpClient.appController.showMaintenanceWindow()
            } else {
                httpClient.coroutineScope.launch(
                        Dispatchers.Main) { onFailure(Repository.NetworkError(responseCode, bodyString)) }
            }
        }
    } catch (e: Exception) {
        // An exception whose message contains 423 becomes NetworkError(423). This onFailure runs
        // in the current coroutine and not on Main.
        if (e.message?.contains("423") == true) onFailure(Repository.NetworkError(423, e.message
                ?: ""))
        else httpClient.coroutineScope.launch(Dispatchers.Main) { onFailure(e) }
    }

}
