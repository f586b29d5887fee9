/*
 * Deserializes a response body into the requested class with the client's parser. It then launches
 * a coroutine in the client's scope on the main dispatcher to deliver either the result or the
 * exception. run returns without waiting for either callback.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

class ProductionRepositoryResendHWLinkEmailParse<T : Any>(
    private val client: HttpClient,
    private val bodyString: String,
    private val clazz: KClass<T>,
    private val url: String,
    private val onSuccess: (T) -> Unit,
    private val onFailure: (Exception) -> Unit
) {
    suspend fun run() {
        try {
            // Any exception from deserializing or from this cast goes to the catch below instead
            // of reaching onSuccess.
            val response = client.parser.deserialize(bodyString, clazz) as T
            client.coroutineScope.launch(Dispatchers.Main) {
                onSuccess(response)
            }
        }
        catch (e: Exception) {
            // Only the URL is logged here, and the exception itself is passed on to onFailure.
            HttpClient.logger.error("error parsing response from $url")
            client.coroutineScope.launch(Dispatchers.Main) {
                onFailure(e)
            }
        }
    }
}
