/*
 * Deserializes a response body into the given class with the client's parser, then passes either
 * the result or the thrown exception to a callback launched on the main dispatcher.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

internal suspend fun parseResponseAndNotify(
    client: HttpClient,
    bodyString: String,
    clazz: KClass<*>,
    url: String,
    onSuccess: (Any?) -> Unit,
    onFailure: (Exception) -> Unit
) {
    try {
        val response = client.parser.deserialize(bodyString, clazz)
        // Launching in the client's scope means the function returns without waiting for onSuccess
        // to run.
        client.coroutineScope.launch(Dispatchers.Main) { onSuccess(response) }
    } catch (e: Exception) {
        HttpClient.logger.error("error parsing response from $url")
        // The caught exception reaches onFailure unchanged; only the URL is logged.
        client.coroutineScope.launch(Dispatchers.Main) { onFailure(e) }
    }
}
