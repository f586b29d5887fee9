/*
 * Deserializes a response body into the requested class, then posts either the parsed object or
 * the exception to the matching callback on the main dispatcher.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

private fun HttpClient.parseAuthPutResponse(
    bodyString: String,
    clazz: KClass<*>,
    url: String,
    onSuccess: (Any?) -> Unit,
    onFailure: (Exception) -> Unit
) {
    val respObj: Any?
    try {
        respObj = parser.deserialize(bodyString, clazz)
        // if deserialization success, notify on main thread
        coroutineScope.launch(Dispatchers.Main) {
            onSuccess.invoke(respObj)
        }
    } catch (e: Exception) {
        // The log line carries only the URL; the exception itself goes to onFailure.
        HttpClient.logger.error("error parsing response from $url")
        coroutineScope.launch(Dispatchers.Main) {
            onFailure.invoke(e)
        }
    }
}
