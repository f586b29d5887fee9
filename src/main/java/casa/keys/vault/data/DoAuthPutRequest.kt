/*
 * Deserializes an already-received response body into the given class, then delivers either the
 * result or the exception to the matching callback, launched on the main dispatcher in the
 * client's coroutine scope.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

@Suppress("LongParameterList")
fun <Type : Any> doAuthPutRequest(
    client: HttpClient,
    bodyString: String,
    clazz: KClass<out Type>,
    url: String,
    onSuccess: (Type) -> Unit,
    onFailure: (Exception) -> Unit
) {
    try {
        // Any exception thrown while deserializing is caught below, so callers receive parse
        // errors through onFailure rather than as a thrown exception.
        val parsed = client.parser.deserialize(bodyString, clazz) as Type
        client.coroutineScope.launch(Dispatchers.Main) {
            onSuccess(parsed)
        }
    } catch (e: Exception) {
        HttpClient.logger.error("error parsing response from $url")
        client.coroutineScope.launch(Dispatchers.Main) {
            onFailure(e)
        }
    }
}
