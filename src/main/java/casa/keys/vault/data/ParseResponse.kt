package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

suspend fun HttpClient.parseResponse(
    bodyString: String, clazz: KClass<*>,
    url: String, onSuccess: (Any) -> Unit, onFailure: (Exception) -> Unit){
    try {
        val obj = parser.deserialize(bodyString, clazz)
        // Both callbacks are launched on Dispatchers.Main in coroutineScope rather than called
        // directly from this suspending function.
        coroutineScope.launch(Dispatchers.Main) {
            onSuccess(obj as Any)
        }
    } catch (e: Exception){
        HttpClient.logger.error("error parsing response from ${url}")
        coroutineScope.launch(Dispatchers.Main) { onFailure(e) }
    }
}
