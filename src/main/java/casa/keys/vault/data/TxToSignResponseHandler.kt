/*
 * Deserializes a response body into the given class via the client's parser, then hands the object
 * or the exception to the callbacks on the main dispatcher.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

class TxToSignResponseHandler(
    private val client: HttpClient,
    private val bodyString: String,
    private val clazz: KClass<*>,
    private val url: String,
    private val onSuccess: (Any?) -> Unit,
    private val onFailure: (Exception) -> Unit) {
    suspend operator fun invoke() {
        try {
            val obj = client.parser.deserialize(bodyString, clazz)
            // Callbacks run in launched coroutines, so invoke may return first.
            client.coroutineScope.launch(Dispatchers.Main) { onSuccess(obj) }
        } catch (e: Exception) {
            HttpClient.logger.error("error parsing response from $url")
            client.coroutineScope.launch(Dispatchers.Main) { ParseFailureLauncher(onFailure, e)() }
        }
    }
}
