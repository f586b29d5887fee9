/*
 * Parses the response body into clazz with the client's parser, then posts the object to
 * onSuccess, or any parse exception to onFailure, on the main dispatcher within the client's
 * coroutine scope.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

fun <T: Any> productionRepositoryPostRecoveryResponseSuccess(
    client: HttpClient,
    bodyString: String,
    clazz: KClass<T>,
    url: String,
    onSuccess: (obj: T) -> Unit,
    onFailure: (e: Throwable) -> Unit
) {
    try {
        val obj = client.parser.deserialize(
            bodyString,
            clazz
        ) as T
        // callbacks are delivered on the main thread
        client.coroutineScope.launch(Dispatchers.Main) {
            onSuccess(obj)
        }
    } catch (e: Exception) {
        // The log names only the URL; the exception itself goes to onFailure.
        HttpClient.logger.error("error parsing response from $url")
        client.coroutineScope.launch(Dispatchers.Main) {
            onFailure(e)
        }
    }
}
