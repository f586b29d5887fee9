/*
 * Parses a response body into the given class and passes the result to onSuccess, or logs the URL
 * and passes the parse exception to onFailure; both callbacks are launched on the main dispatcher.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

fun HttpClient.handleGetPricesResponse(
    bodyString :String,
    clazz :KClass<*>,
    url :String,
    onSuccess :(Any?)->Unit,
    onFailure :(Exception)->Unit) {
    try {
        val parsedObj = parser.deserialize(bodyString, clazz)
        // Launching on the main dispatcher means onSuccess runs on that thread rather than the
        // caller's.
        coroutineScope.launch(Dispatchers.Main) {
            onSuccess(parsedObj)
        }
    } catch (e :Exception) {
        HttpClient.logger.error("error parsing response from $url")
        coroutineScope.launch(Dispatchers.Main) {
            onFailure(e)
        }
    }
}
