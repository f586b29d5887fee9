package casa.keys.vault.data

import kotlin.reflect.KClass

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private fun HttpClient.parseResponse(
    postfix: String,
    responseString: String,
    serializable: KClass<*>,
    onSuccess: (Any?) -> Unit,
    onFailure: (Any?) -> Unit
) {
    // Parsing runs on the calling thread, but both callbacks run later on Main, so an exception
    // thrown inside onSuccess escapes this catch.
    try {
        val parsed = parser.deserialize(responseString, serializable)
        coroutineScope.launch(Dispatchers.Main) {
            onSuccess(parsed)
        }
    } catch (e: Exception) {
        HttpClient.logger.error("error parsing response from $postfix")
        coroutineScope.launch(Dispatchers.Main) {
            onFailure(e)
        }
    }
}
