package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

// Parses the response body and hands the result or the parse error to the callbacks on the main thread.
private suspend fun <T : Any> HttpClient.transactionsParseLauncher(
    bodyString: String,
    clazz: KClass<T>,
    url: String,
    onSuccess: (T) -> Unit,
    onFailure: (Exception) -> Unit
) {
    try {
        val parsed = this@transactionsParseLauncher.parser.deserialize(bodyString, clazz) as T
        // onSuccess runs in its own coroutine, so anything it throws is not caught below and never
        // reaches onFailure.
        this@transactionsParseLauncher.coroutineScope.launch(Dispatchers.Main) {
            onSuccess(parsed)
        }
    } catch (e: Exception) {
        // Only the url is logged, not the body.
        HttpClient.logger.error("error parsing response from $url")
        this@transactionsParseLauncher.coroutineScope.launch(Dispatchers.Main) {
            onFailure(e)
        }
    }
}
