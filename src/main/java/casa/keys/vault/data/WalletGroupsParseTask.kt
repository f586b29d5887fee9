/*
 * Deserializes a response body into wallet groups with the client's parser, then posts either the
 * list or the exception to its callback on the main dispatcher.
 */
package casa.keys.vault.data

import casa.keys.vault.model.WalletGroup
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class WalletGroupsParseTask(private val client: HttpClient,
                      private val bodyString: String,
                      private val clazz: KClass<*>,
                      private val url: String,
                      private val onSuccess: (result: List<WalletGroup>) -> Unit,
                      private val onFailure: (e: Exception) -> Unit) {

    fun deliver() {
        try {
            // Parsing runs on the calling thread; only the callbacks move to Main.
            val parsed = client.parser.deserialize(bodyString, clazz)
            client.coroutineScope.launch(Dispatchers.Main) {
                onSuccess(parsed as List<WalletGroup>)
            }
        } catch (e: Exception) {
            // Only the URL is logged here; the exception itself reaches the caller through
            // onFailure.
            HttpClient.logger.error("error parsing response from $url")
            client.coroutineScope.launch(Dispatchers.Main) {
                onFailure(e)
            }
        }
    }
}
