/*
 * Parses a response body into the caller's type T, then delivers either the result or the parsing
 * exception on the Main dispatcher through the client's coroutine scope.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * T is reified so T::class can be read at run time; the callbacks are noinline because launched
 * coroutines capture them.
 */
inline fun <reified T> PostKeyManagerCanSignTxResponseHandler(
    client: HttpClient,
    bodyString: String,
    url: String,
    noinline onSuccess: (T) -> Unit,
    noinline onFailure: (Exception) -> Unit,
) {
    try {
        val parsed = client.parser.deserialize(bodyString, T::class) as T
        client.coroutineScope.launch(Dispatchers.Main) { onSuccess(parsed) }
    } catch (e: Exception) {
        HttpClient.logger.error("error parsing response from $url")
        client.coroutineScope.launch(Dispatchers.Main) { onFailure(e) }
    }
}
