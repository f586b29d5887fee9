/*
 * Deserializes a registration response body into the type given by clazz. It then delivers either
 * the resulting object, or the exception after logging the URL, to the matching callback on the
 * main dispatcher.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

internal fun HttpClient.parseRegisterResponse(
        bodyString: String,
        clazz: KClass<Any>,
        url: String,
        onSuccess: (Any?) -> Unit,
        onFailure: (Exception) -> Unit
) {
    try {
        val respObj = parser.deserialize(bodyString, clazz)
        coroutineScope.launch(Dispatchers.Main) { onSuccess(respObj) }
    } catch (e: Exception) {
        HttpClient.logger.error("error parsing response from $url")
        coroutineScope.launch(Dispatchers.Main) { onFailure(e) }
    }
}
