/*
 * Deserializes a response body into the requested class, then hands the result or the exception to
 * its callback, each launched on the main dispatcher in the client's coroutine scope.
 */
package casa.keys.vault.data

import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun <S : Any> parsePricesResponse(
    client: HttpClient,
    bodyString: String,
    clazz: KClass<S>,
    url: String,
    onSuccess: (S) -> Unit,
    onFailure: (Exception) -> Unit
) {
    try {
        val parsed = client.parser.deserialize(bodyString, clazz) as S
        client.coroutineScope.launch(Dispatchers.Main) {
            onSuccess.invoke(parsed)
        }
    } catch (x: Exception) {
        // Only the URL is logged; the exception itself goes to onFailure.
        HttpClient.logger.error("error parsing response from $url")
        client.coroutineScope.launch(Dispatchers.Main) {
            onFailure.invoke(x)
        }
    }
}
