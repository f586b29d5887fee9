/*
 * Parses a response body into the requested type, then posts the result to onSuccess, or the
 * caught exception to onFailure, on the main dispatcher.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

fun <T : Any> HttpClient.deliverResponse(bodyString : String, clazz : KClass<T>, url: String, onSuccess: (T) -> Unit, onFailure: (Exception) -> Unit) {
    try {
        val result = parser.deserialize(bodyString, clazz) as T
        coroutineScope.launch(Dispatchers.Main) {
            onSuccess(result)
        }
    } catch (e : Exception) {
        // Only the URL is logged, not the body.
        HttpClient.logger.error("error parsing response from " + url)
        coroutineScope.launch(Dispatchers.Main) {
            onFailure(e)
        }
    }
}
