/*
 * Deserializes a response body into clazz, then schedules delivery of the result or the error to
 * the callbacks on the main dispatcher.
 */
package casa.keys.vault.data

import kotlin.reflect.KClass

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CoSigningWalletGroupsParseAndDeliver(
    private val client: HttpClient,
    private val bodyString: String?,
    private val clazz: KClass<*>,
    private val url: String,
    private val onSuccess: (Any) -> Unit,
    private val onFailure: (Any) -> Unit
){
    @Suppress("RedundantSuspendModifier")
    suspend operator fun invoke() {
        try {
            // A null body is parsed as an empty string.
            val result = client.parser.deserialize(bodyString.orEmpty(), clazz)
            // launch returns at once, so invoke finishes before onSuccess runs.
            client.coroutineScope.launch(Dispatchers.Main) { CoSigningWalletGroupsDeliverSuccess(onSuccess, result)() }
        } catch (e: Exception) {
            HttpClient.logger.error("error parsing response from $url")
            client.coroutineScope.launch(Dispatchers.Main) { CoSigningWalletGroupsDeliverFailure(onFailure, e)() }
        }
    }
}
