package casa.keys.vault.data

import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Parses a response body and reports the result to the callbacks on the main dispatcher.
internal class ResponseParseTask<T : Any>(
    private val client: HttpClient,
    private val bodyString: String,
    private val clazz: KClass<T>,
    private val url: String,
    private val onSuccess: (T) -> Unit,
    private val onFailure: (Exception) -> Unit,
) {

    fun run() {
        try {
            // Parsing runs on the caller's thread; only the callbacks are posted to the main
            // dispatcher.
            val responseObj = client.parser.deserialize(bodyString, clazz)
            // onSuccess runs later in its own coroutine, so its exceptions never reach onFailure.
            client.coroutineScope.launch(Dispatchers.Main) {
                onSuccess(responseObj)
            }
        } catch (e: Exception) {
            HttpClient.logger.error("error parsing response from $url")
            client.coroutineScope.launch(Dispatchers.Main) {
                onFailure(e)
            }
        }
    }
}
