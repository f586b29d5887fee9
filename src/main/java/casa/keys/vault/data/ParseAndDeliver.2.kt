package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

private fun HttpClient.parseAndDeliver(
    bodyString: String,
    clazz: KClass<out Any>,
    url: String,
    onSuccess: (Any) -> Unit,
    onFailure: (Exception) -> Unit
) {
    try {
        val parsed = parser.deserialize(bodyString, clazz)
        // Both callbacks run on the main dispatcher; an exception thrown inside onSuccess arises
        // in that coroutine, not in this catch.
        coroutineScope.launch(Dispatchers.Main) {
            onSuccess(parsed)
        }
    } catch (ex: Exception) {
        HttpClient.logger.error("error parsing response from $url")
        coroutineScope.launch(Dispatchers.Main) {
            onFailure(ex)
        }
    }
}
