/*
 * Parses a response body into the requested class, then hands the result, or the parsing error, to
 * the matching handler on the main dispatcher through the client's coroutine scope.
 */
package casa.keys.vault.data

import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PostTokenSuccess(private val client: HttpClient, private val bodyString: String, private val clazz: KClass<*>, private val url: String, private val onSuccess: (Any) -> Unit, private val onFailure: (Any) -> Unit) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The !! turns a null parse result into an exception, so it reaches onFailure instead
            // of onSuccess.
            val output: Any = client.parser.deserialize(bodyString, clazz)!!

            client.coroutineScope.launch (Dispatchers.Main) {
                onSuccess(output)
            }
        } catch (ix: Exception) {
            HttpClient.logger.error("error parsing response from $url")

            client.coroutineScope.launch (Dispatchers.Main) {
                onFailure(ix)
            }
        }
    }

}
