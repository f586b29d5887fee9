/*
 * Parses a response body into the given class and delivers the result or the parse error to
 * callbacks on the main dispatcher.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

 suspend fun HttpClient.putTOSAcceptParse(bodyString: String, clazz: KClass<*>, url: String, onSuccess: (response: Any?) -> Unit, onFailure: (e: Exception) -> Unit) {
    try {
        val parsedResponse = parser.deserialize(bodyString, clazz)
        // launch does not wait, so this function returns before onSuccess runs.
        coroutineScope.launch (Dispatchers.Main) { onSuccess(parsedResponse) }
    } catch (e: Exception) {
        HttpClient.logger.error("error parsing response from $url")
        coroutineScope.launch (Dispatchers.Main) { onFailure(e) }
    }
}
