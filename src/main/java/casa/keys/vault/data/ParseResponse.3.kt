package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

// Parses the body, then hands the result or the parse error to the callbacks on the main thread.
fun parseResponse(
    client: HttpClient,
    bodyString: String,
    clazz: KClass<*>,
    url: String,
    onSuccess: (Any?) -> Unit,
    onFailure: (Exception) -> Unit
) {
    try {
        val parsed = client.parser.deserialize(bodyString, clazz)
        // onSuccess runs later in the launched coroutine, so this catch never sees exceptions
        // thrown by the callback itself.
        client.coroutineScope.launch(Dispatchers.Main) { onSuccess(parsed) }
    } catch (e: Exception) {
        // Only the URL is logged; the body and exception go to onFailure.
        HttpClient.logger.error("error parsing response from $url")
        client.coroutineScope.launch(Dispatchers.Main) { onFailure(e) }
    }
}
