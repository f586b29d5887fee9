/*
 * Parses a response body into the requested type and delivers either the result or the parse
 * exception on the main dispatcher.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

internal fun <T : Any> HttpClient.handleFeeRateResponse(
    bodyString: String,
    clazz: KClass<T>,
    url: String,
    onSuccess: (data: T) -> Unit,
    onFailure: (error: Exception) -> Unit,
) {
    try {
        val context = parser.deserialize(bodyString, clazz) as T
        coroutineScope.launch(Dispatchers.Main) { onSuccess(context) }
    } catch (e: Exception) {
        // Only the URL is logged, not the body; the exception itself goes to onFailure.
        HttpClient.logger.error("error parsing response from $url")
        coroutineScope.launch(Dispatchers.Main) { onFailure(e) }
    }
}
