/*
 * Parses a response body into the expected class on the calling thread, then hands either the
 * result or the thrown exception to a callback launched on the main dispatcher, so run() returns
 * before either callback fires.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

class DeserializeAndNotify(
    private val client: HttpClient,
    private val bodyString: String,
    private val clazz: KClass<*>, // class of the object expected
    private val url: String,
    private val onSuccess: (Any?) -> Unit,
    private val onFailure: (Throwable) -> Unit,
) {
    fun run() {
        try {
            val responseBody = client.parser.deserialize(bodyString, clazz)
            client.coroutineScope.launch(Dispatchers.Main) {
                onSuccess(responseBody)
            }
        } catch (e: Exception) {
            // Only the URL is logged; the exception itself reaches the caller through onFailure.
            HttpClient.logger.error("error parsing response from $url")
            client.coroutineScope.launch(Dispatchers.Main) {
                onFailure(e)
            }
        }
    }
}
