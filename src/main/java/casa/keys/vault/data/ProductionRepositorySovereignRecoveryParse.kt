/*
 * Deserializes the body into clazz with the client's parser, then launches whichever callback
 * applies in the client's coroutine scope rather than calling it inline.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

// Parses the response body and reports the result on the main dispatcher.
internal fun ProductionRepositorySovereignRecoveryParse(
    client: HttpClient, bodyString: String, clazz: KClass<*>, url: String, onSuccess: (Any?) -> Unit, onFailure: (java.lang.Exception) -> Unit,
) {
    try {
        val response = client.parser.deserialize(bodyString, clazz)
        client.coroutineScope.launch(context = Dispatchers.Main) {
            onSuccess(response)
        }
    } catch (e: Exception) {
        HttpClient.logger.error("error parsing response from $url")
        // Parse failures are posted to Main as well, unlike the sibling helpers that call
        // onFailure directly.
        client.coroutineScope.launch(context = Dispatchers.Main) {
            onFailure(e)
        }
    }
}
