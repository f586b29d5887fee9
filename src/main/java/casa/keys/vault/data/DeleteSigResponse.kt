/*
 * Deserializes a response body into the requested class and delivers the object, or the parse
 * exception, to the matching callback.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

fun <T : Any> HttpClient.deleteSigResponse(
    bodyString: String, clazz: KClass<T>,
    url: String, onSuccess: (T) -> Unit, onFailure: (e: Exception) -> Unit
) {
    try {
        val obj = parser.deserialize(bodyString, clazz) as T
        // Both callbacks are launched on the main dispatcher in the client's coroutine scope.
        coroutineScope.launch(Dispatchers.Main) { onSuccess(obj) }
    } catch (e: Exception) {
        HttpClient.logger.error("error parsing response from $url")
        coroutineScope.launch(Dispatchers.Main) { onFailure(e) }
    }
}
