package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

// Parses the response body and delivers the result or the parse error on the main dispatcher.
internal fun handleServerLogoutResponse(client: HttpClient, bodyString: String, clazz: KClass<*>, url: String, onSuccess: (Any) -> Unit, onFailure: (Any) -> Unit) {
    try {
        // A deserialize failure skips onSuccess and lands in the catch below.
        val logoutResp = client.parser.deserialize(bodyString, clazz)!!
        // Callbacks run later on the main dispatcher, after this function returns.
        client.coroutineScope.launch(Dispatchers.Main) { onSuccess(logoutResp) }
    } catch (e: Exception) {
        // Only the URL is logged, not the body.
        HttpClient.logger.error("error parsing response from $url")
        client.coroutineScope.launch(Dispatchers.Main) { onFailure(e) }
    }
}
