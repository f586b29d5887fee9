/*
 * Suspend block that parses a response body into the requested class, then delivers either the
 * result or the parsing exception on the main dispatcher through the client's scope.
 */
package casa.keys.vault.data

import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeleteTxResponseHandler(
    private val client: HttpClient,
    private val bodyString: String,
    private val clazz: KClass<*>,
    private val url: String,
    private val onSuccess: (Any) -> Unit,
    private val onFailure: (Exception) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val response = client.parser.deserialize(bodyString, clazz)
            // The passed scope is ignored: callbacks are launched in client.coroutineScope on
            // Dispatchers.Main, and invoke does not wait for them.
            client.coroutineScope.launch(
                context = Dispatchers.Main,
                block = { onSuccess(response!!) }
            )
        } catch(e: Exception) {
            HttpClient.logger.error("error parsing response from $url")
            client.coroutineScope.launch(
                context = Dispatchers.Main,
                block = { onFailure(e) }
            )
        }
    }

}
