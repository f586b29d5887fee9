package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

/**
 * Exactly one callback runs, always on Dispatchers.Main; exceptions thrown inside onSuccess never
 * reach onFailure.
 */
fun <T: Any> parseResponse(
    client: HttpClient,
    bodyString: String,
    clazz: KClass<T>,
    url: String,
    onSuccess: (T) -> Unit,
    onFailure: (Exception) -> Unit
) {
    try {
        val request = client.parser.deserialize(bodyString, clazz)
        client.coroutineScope.launch(Dispatchers.Main) { onSuccess(request) }
    } catch (e: Exception) {
        HttpClient.logger.error("error parsing response from $url")
        client.coroutineScope.launch(Dispatchers.Main) {
            onFailure(e)
        }
    }
}
