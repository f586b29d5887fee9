/*
 * Deserializes a device groups response body with the client's parser and passes the result, or
 * any exception thrown while parsing, to a callback run in a coroutine launched on the main
 * dispatcher of the client's scope.
 */
package casa.keys.vault.data

import casa.keys.vault.model.DeviceGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

/** Parses a device groups response body and reports the result to [onSuccess] or [onFailure] on the main thread. */
class ParseDeviceGroupsResponse(
    private val client: HttpClient,
    private val bodyString: String,
    private val clazz: KClass<*>,
    private val url: String,
    private val onSuccess: (deviceGroups: List<DeviceGroup>) -> Unit,
    private val onFailure: (Exception) -> Unit
) {
    fun run() {
        try {
            val deviceGroups = client.parser.deserialize(bodyString, clazz)
            // The callback is launched rather than called directly, so it runs on the main thread
            // after run returns.
            client.coroutineScope.launch(Dispatchers.Main) {
                @Suppress("UNCHECKED_CAST")
                onSuccess(deviceGroups as List<DeviceGroup>)
            }
        } catch (e: Exception) {
            // Only the URL is logged here; the exception itself goes to onFailure.
            HttpClient.logger.error("error parsing response from $url")
            client.coroutineScope.launch(Dispatchers.Main) {
                onFailure(e)
            }
        }
    }
}
