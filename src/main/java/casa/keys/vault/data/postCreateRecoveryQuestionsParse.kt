/*
 * Deserializes a response body into the requested class, then hands the result or the parse
 * exception to a callback on the main dispatcher.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

private fun <R : Any> HttpClient.postCreateRecoveryQuestionsParse(bodyString: String, clazz: KClass<R>, url: String, onSuccess: (R) -> Unit, onFailure: (Throwable) -> Unit) {
    try {
        (parser.deserialize(bodyString, clazz) as R).let { r ->
            coroutineScope.launch(Dispatchers.Main) {
                onSuccess(r)
            }
        }
    } catch (e: Exception) {
        // Only the URL is logged; the exception itself goes to onFailure.
        HttpClient.logger.error("error parsing response from $url")
        coroutineScope.launch(Dispatchers.Main) {
            onFailure(e)
        }
    }
}
