/*
 * Deserializes a response body as the given class, then hands the object, or any parsing
 * exception, to callbacks launched on Dispatchers.Main in the client's coroutine scope.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

fun <T> HttpClient.parseResponse(
    bodyString: String, clazz: KClass<*>,
    url: String, onSuccess: (T) -> Unit, onFailure: (Exception) -> Unit){
    try {
        @Suppress("UNCHECKED_CAST")
        val obj = parser.deserialize(bodyString, clazz) as T
        // Both callbacks are launched on Dispatchers.Main in coroutineScope rather than called
        // directly.
        coroutineScope.launch(Dispatchers.Main) {
            onSuccess(obj)
        }
    } catch (e: Exception){
        // Only the URL is logged here; the exception itself goes to onFailure.
        HttpClient.logger.error("error parsing response from ${url}")
        coroutineScope.launch(Dispatchers.Main) { onFailure(e) }
    }
}
