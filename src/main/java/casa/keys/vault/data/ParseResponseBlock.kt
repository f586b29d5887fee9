/*
 * Deserializes a response body into the given class with the client's parser, then hands the
 * result or the parse error to the callbacks on the main dispatcher.
 */
package casa.keys.vault.data

import kotlin.reflect.KClass

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private suspend fun parseResponseBlock(
    client: HttpClient,
    bodyString: String,
    clazz: KClass<*>,
    url: String,
    onSuccess: (rsp: Any?) -> Unit,
    onFailure: (error: Throwable) -> Unit
) {
    try {
        val response = client.parser.deserialize(bodyString, clazz)
        // The callback is launched and not awaited, so this function returns before onSuccess
        // runs.
        client.coroutineScope.launch(Dispatchers.Main) {
            onSuccess(response)
        }
    } catch (e: Exception) {
        HttpClient.logger.error("error parsing response from $url")
        client.coroutineScope.launch(Dispatchers.Main) {
            onFailure(e)
        }
    }
}
