package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private inline fun <reified T : Any> HttpClient.parseResponse(
    bodyString: String,
    url: String,
    crossinline onSuccess: (T?) -> Unit,
    crossinline onFailure: (Throwable?) -> Unit
) {
    // Parsing runs on the calling thread; only the success or failure callback is posted to the
    // main dispatcher.
    try {
        val response = parser.deserialize(bodyString, T::class)
        coroutineScope.launch(Dispatchers.Main) {
            onSuccess(response)
        }
    } catch (e: Exception) {
        HttpClient.logger.error("error parsing response from $url")
        coroutineScope.launch(Dispatchers.Main) {
            onFailure(e)
        }
    }
}
