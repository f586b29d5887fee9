package casa.keys.vault.data

import casa.keys.vault.model.Key
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ParseResponse(
        private val client: HttpClient,
        private val bodyString: String,
        private val clazz: KClass<*>,
        private val url: String,
        private val onSuccess: (list: List<Key>) -> Unit,
        private val onFailure: (exception: Exception) -> Unit) {

    /**
     * Both outcomes are posted to the Main dispatcher, so callbacks run after invoke returns.
     */
    operator fun invoke() {
        try {
            val responseBody = client.parser.deserialize(bodyString, clazz)
            client.coroutineScope.launch(Dispatchers.Main) {
                // The cast is unchecked, and onSuccess runs in a separate coroutine that this
                // catch never covers.
                @Suppress("UNCHECKED_CAST")
                onSuccess(responseBody as List<Key>)
            }
        } catch (exception: Exception) {
            // Only the url is logged, not the response body.
            HttpClient.logger.error("error parsing response from $url")
            client.coroutineScope.launch(Dispatchers.Main) {
                onFailure(exception)
            }
        }
    }

}
