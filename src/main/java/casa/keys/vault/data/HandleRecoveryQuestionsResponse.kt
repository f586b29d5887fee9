/*
 * Deserializes a recovery-questions response body and hands it to onSuccess as a list of
 * SecurityQA, or hands the parse exception to onFailure. Both callbacks are launched on the main
 * dispatcher in the client's coroutine scope.
 */
package casa.keys.vault.data

import casa.keys.vault.model.SecurityQA
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

fun HttpClient.handleRecoveryQuestionsResponse(
    bodyString: String,
    clazz: KClass<*>,
    url: String,
    onSuccess: (List<SecurityQA>) -> Unit,
    onFailure: (Exception) -> Unit
) {
    try {
        val parsedObj = parser.deserialize(
            bodyString, clazz
        )
        coroutineScope.launch(Dispatchers.Main) {
            // The cast happens on the main dispatcher, outside the parse error handling
            @Suppress("UNCHECKED_CAST")
            onSuccess(parsedObj as List<SecurityQA>)
        }
    } catch (e: Exception) {
        // Only the URL is logged here; the exception itself is passed to onFailure.
        HttpClient.logger.error("error parsing response from $url")
        coroutineScope.launch(Dispatchers.Main) {
            onFailure(e)
        }
    }
}
