/*
 * Parses a response body into the requested type and posts the result to onSuccess, or any thrown
 * exception to onFailure, on the main dispatcher of the client's coroutine scope.
 */
package casa.keys.vault.data

import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun <T : Any> HttpClient.handlePostSignaturesResponse(
    bodyString: String?,
    clazz: KClass<T>,
    url: String,
    onSuccess: (T) -> Unit,
    onFailure: (Exception) -> Unit
) {
    try {
        // A null body is parsed as an empty string rather than skipped.
        val success = parser.deserialize(bodyString.orEmpty(), clazz) as T
        coroutineScope.launch(Dispatchers.Main) { onSuccess(success) }
    } catch (e: Exception) {
        HttpClient.logger.error("error parsing response from $url")
        coroutineScope.launch(Dispatchers.Main) { onFailure(e) }
    }
}
