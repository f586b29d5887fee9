/*
 * Deserializes a response body and casts it to DeviceGroup.Device, then uses the client's
 * coroutine scope to deliver either the device or the exception from a failed parse or cast to the
 * caller's callbacks on the main dispatcher.
 */
package casa.keys.vault.data

import casa.keys.vault.model.DeviceGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

internal fun HttpClient.parseAuthPostResponse(
        bodyString: String,
        clazz: KClass<Any>,
        url: String,
        onSuccess: (DeviceGroup.Device) -> Unit,
        onFailure: (Exception) -> Unit
) {
    try {
        val respObj = parser.deserialize(bodyString, clazz) as DeviceGroup.Device
        coroutineScope.launch(Dispatchers.Main) { onSuccess(respObj) }
    } catch (e: Exception) {
        HttpClient.logger.error("error parsing response from $url")
        coroutineScope.launch(Dispatchers.Main) { onFailure(e) }
    }
}
