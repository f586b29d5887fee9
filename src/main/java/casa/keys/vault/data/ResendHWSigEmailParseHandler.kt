/*
 * Deserializes a response body into the given class with the client's parser. It then launches on
 * the client's scope with the Main dispatcher, passing the parsed object to onSuccess or the
 * thrown exception to onFailure.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

class ResendHWSigEmailParseHandler(
    private val client: HttpClient,
    private val bodyString: String,
    private val clazz: KClass<*>,
    private val url: String,
    private val onSuccess: (Any?) -> Unit,
    private val onFailure: (Any?) -> Unit,
) {
    fun execute() {
        try {
            val parsed = client.parser.deserialize(bodyString, clazz)
            client.coroutineScope.launch(Dispatchers.Main) {
                onSuccess.invoke(parsed)
            }
        } catch (e: Exception) {
            // The log line records only the url, not the body or the exception.
            HttpClient.logger.error("error parsing response from $url")
            client.coroutineScope.launch(Dispatchers.Main) {
                onFailure.invoke(e)
            }
        }
    }
}
