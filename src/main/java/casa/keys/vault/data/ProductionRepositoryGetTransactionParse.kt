/*
 * Deserializes a response body into the requested class and hands the result to onSuccess, or the
 * parse exception to onFailure, each launched on the main dispatcher.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

internal fun HttpClient.parseTransactionResponse(
    bodyString: String,
    clazz: KClass<*>,
    url: String,
    onSuccess: (Any?) -> Unit,
    onFailure: (Exception) -> Unit
) {
    try {
        val result = parser.deserialize(bodyString, clazz)
        coroutineScope.launch(Dispatchers.Main) {
            onSuccess(result)
        }
    } catch (e: Exception) {
        // Only the URL is logged here, and the exception itself goes to onFailure.
        HttpClient.logger.error("error parsing response from $url")
        coroutineScope.launch(Dispatchers.Main) {
            onFailure(e)
        }
    }
}
