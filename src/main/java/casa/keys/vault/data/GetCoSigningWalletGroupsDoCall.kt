/*
 * Parses a response body into a list of wallet groups and posts either that list or the parse
 * exception to its callback on the main dispatcher.
 */
package casa.keys.vault.data

import casa.keys.vault.model.WalletGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

internal fun getCoSigningWalletGroupsDoCall(
    client: HttpClient,
    bodyString: String,
    clazz: KClass<*>,
    url: String,
    onSuccess: (List<WalletGroup>) -> Unit,
    onFailure: (Exception) -> Unit
) {
    try {
        val response = client.parser.deserialize(bodyString, clazz)
        client.coroutineScope.launch(Dispatchers.Main) {
            onSuccess(response as List<WalletGroup>)
        }
    } catch (e: Exception) {
        // The log line carries only the URL, while the exception itself goes to onFailure.
        HttpClient.logger.error("error parsing response from $url")
        client.coroutineScope.launch(Dispatchers.Main) {
            onFailure(e)
        }
    }
}
