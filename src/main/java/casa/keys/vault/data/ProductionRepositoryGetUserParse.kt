/*
 * Deserializes a response body into the requested type and posts either the result or the parse
 * exception to a callback on the main dispatcher, logging the URL when parsing fails.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

private fun <T : Any> HttpClient.parseUser(
    bodyString: String,
    clazz: KClass<T>,
    url: String,
    onSuccess: (T) -> Unit,
    onFailure: (Exception) -> Unit
) {
    try {
        val response = parser.deserialize(bodyString, clazz) as T
        coroutineScope.launch(Dispatchers.Main) {
            onSuccess(response)
        }
    } catch (exception: Exception) {
        // Only the URL is logged here; the exception itself is handed to onFailure.
        HttpClient.logger.error("error parsing response from $url")
        coroutineScope.launch(Dispatchers.Main) {
            onFailure(exception)
        }
    }
}
