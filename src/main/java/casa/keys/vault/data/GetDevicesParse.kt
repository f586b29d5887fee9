/*
 * Deserializes a response body with the client's parser and reports either the device list or the
 * parse exception. Both outcomes are posted with coroutineScope.launch on the main dispatcher, so
 * the callbacks run after this function returns.
 */
package casa.keys.vault.data

import casa.keys.vault.model.DeviceGroup
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

inline fun HttpClient.getDevicesParse(
    bodyString: String,
    type: KClass<*>,
    url: String,
    crossinline onSuccess: (List<DeviceGroup.Device>) -> Unit,
    crossinline onFailure: (Throwable) -> Unit,
) {
    try {
        val parsed = parser.deserialize(bodyString, type)

        coroutineScope.launch(Dispatchers.Main) {
            // Only the List type is checked at runtime because element types are erased, so wrong
            // element types surface later, when the caller reads the items.
            @Suppress("UNCHECKED_CAST")
            onSuccess(parsed as List<DeviceGroup.Device>)
        }

    } catch (e: Exception) {
        HttpClient.logger.error("error parsing response from $url")
        coroutineScope.launch(Dispatchers.Main) {
            onFailure(e)
        }
    }
}
