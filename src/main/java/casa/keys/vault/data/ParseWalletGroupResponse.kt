/*
 * Deserializes a response body into a WalletGroup with the client's parser, then passes either the
 * result or the caught exception to the matching callback on the main dispatcher.
 */
package casa.keys.vault.data

import casa.keys.vault.model.WalletGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

fun parseWalletGroupResponse(client: HttpClient, bodyString: String, clazz: KClass<WalletGroup>, url: String, onSuccess: (WalletGroup) -> Unit, onFailure: (Exception) -> Unit) {
    try {
        val result = client.parser.deserialize(bodyString, clazz)
        client.coroutineScope.launch(Dispatchers.Main) {
            onSuccess(result as WalletGroup)
        }
    } catch (e: Exception) {
        // Only the URL is logged; the exception itself goes to onFailure.
        HttpClient.logger.error("error parsing response from $url")
        client.coroutineScope.launch(Dispatchers.Main) {
            onFailure(e)
        }
    }
}
