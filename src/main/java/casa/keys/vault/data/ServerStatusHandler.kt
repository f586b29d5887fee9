/*
 * Deserializes a response body into the given class, then posts the result or any parse exception
 * to the matching callback on the main dispatcher.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

internal fun HttpClient.handleServerStatus(
    bodyString: String,
    clazz: KClass<*>,
    url: String,
    onSuccess: (Any) -> Unit,
    onFailure: (Throwable) -> Unit,
) {
    try {
        val response = parser.deserialize(bodyString, clazz)
        coroutineScope.launch(Dispatchers.Main) { onSuccess(response as Any) }
    } catch (e: Exception) {
        // Only the URL is logged here; the exception itself goes to onFailure.
        HttpClient.logger.error("error parsing response from $url")
        coroutineScope.launch(Dispatchers.Main) { onFailure(e) }
    }
}
