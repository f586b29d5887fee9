/*
 * Deserializes a response body into clazz with the client's parser, then delivers the result or
 * the error on the main dispatcher.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

fun HttpClient.postSendTxParse(
    bodyString: String,
    clazz: KClass<*>,
    url: String,
    onSuccess: (Any) -> Unit,
    onFailure: (Exception) -> Unit
) {
    try {
        // The !! turns a null parse result into an exception, so it also reaches onFailure.
        val response = parser.deserialize(bodyString, clazz)!!
        coroutineScope.launch(Dispatchers.Main) {
            onSuccess(response)
        }
    } catch (e: Exception) {
        HttpClient.logger.error("error parsing response from $url")
        coroutineScope.launch(Dispatchers.Main) {
            onFailure.invoke(e)
        }
    }
}
