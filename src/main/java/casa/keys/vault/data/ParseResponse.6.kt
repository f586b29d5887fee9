package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

inline fun <reified T : Any> HttpClient.parseResponse(
    bodyString: String,
    clazz: KClass<T>,
    url: String,
    crossinline onSuccess: (T) -> Unit,
    crossinline onFailure: (Exception) -> Unit
) {
    try {
        val payload = parser.deserialize(bodyString, clazz)

        // Both callbacks run on the main dispatcher. An exception thrown by onSuccess escapes this
        // try, so onFailure never receives it.
        coroutineScope.launch(Dispatchers.Main) { onSuccess(payload) }
    } catch (e: Exception) {
        HttpClient.logger.error("error parsing response from $url")

        coroutineScope.launch(Dispatchers.Main) { onFailure(e) }
    }
}
