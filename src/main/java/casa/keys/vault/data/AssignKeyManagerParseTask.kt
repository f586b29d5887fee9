/*
 * Parses a response body with the client's parser, then posts the result to onSuccess as a
 * DeviceGroup.Permission, or any error to onFailure, on the main dispatcher.
 */
package casa.keys.vault.data

import casa.keys.vault.model.DeviceGroup
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AssignKeyManagerParseTask(
    private val client: HttpClient,
    private val bodyString: String,
    private val clazz: KClass<*>,
    private val url: String,
    private val onSuccess: (DeviceGroup.Permission) -> Unit,
    private val onFailure: (e: Exception) -> Unit,
) {
    fun run() {
        try {
            val deserialized = client.parser.deserialize(
                bodyString,
                clazz
            )
            // The callback is launched in the client's scope on Dispatchers.Main, so run returns
            // before onSuccess is called.
            client.coroutineScope.launch(Dispatchers.Main) {
                onSuccess(deserialized as DeviceGroup.Permission)
            }
        } catch (e: Exception) {
            // Only the URL is logged, and the exception itself is passed to onFailure.
            HttpClient.logger.error("error parsing response from $url")
            client.coroutineScope.launch(Dispatchers.Main) {
                onFailure(e)
            }
        }
    }
}
