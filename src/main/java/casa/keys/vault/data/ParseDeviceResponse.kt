/*
 * Deserializes a response body into a device, then launches on the main dispatcher in the client's
 * coroutine scope to hand the device or any exception to the callbacks.
 */
package casa.keys.vault.data

import casa.keys.vault.model.DeviceGroup
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private suspend fun parseDeviceResponse(
    client: HttpClient,
    bodyString: String,
    clazz: KClass<DeviceGroup.Device>,
    url: String,
    onSuccess: (DeviceGroup.Device) -> Unit,
    onFailure: (Throwable) -> Unit
) {
    try {
        val respObj = client.parser.deserialize(bodyString, clazz)
        client.coroutineScope.launch(Dispatchers.Main) { onSuccess(respObj as DeviceGroup.Device) }
    } catch (e: Exception) {
        // Only the URL is logged here; the exception itself reaches onFailure.
        HttpClient.logger.error("error parsing response from $url")
        client.coroutineScope.launch(Dispatchers.Main) { onFailure(e) }
    }
}
