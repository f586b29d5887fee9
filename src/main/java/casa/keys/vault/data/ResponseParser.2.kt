package casa.keys.vault.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

// Deserializes the response body and reports the result on the main dispatcher.
class ResponseParser(
    private val client: HttpClient,
    private val bodyString: String,
    private val clazz: KClass<*>,
    private val url: String,
    private val onSuccess: (Any?) -> Unit,
    private val onFailure: (Exception) -> Unit,
) : suspend CoroutineScope.() -> Unit {
    /**
     * Both callbacks run on Dispatchers.Main in client.coroutineScope, not in the scope passed to
     * invoke.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val data = client.parser.deserialize(bodyString, clazz)

            with(client.coroutineScope) {
                // Launched separately, so an exception thrown by onSuccess escapes this try and
                // never reaches onFailure.
                launch(Dispatchers.Main) { onSuccess(data) }
            }
        } catch (e : Exception) {
            HttpClient.logger.error("error parsing response from $url")
            with(client.coroutineScope) {
                launch(Dispatchers.Main, block = ParseFailureNotifier(onFailure, e))
            }
        }
    }
}
