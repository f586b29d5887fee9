package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

private fun doAuthPostParse(
    client: HttpClient,
    bodyString: String,
    clazz: KClass<*>,
    url: String,
    onSuccess: (Any) -> Unit,
    onFailure: (Exception) -> Unit
) {
    try {
        val obj = client.parser.deserialize(bodyString, clazz)
        // Callbacks run on the main dispatcher; an exception thrown inside onSuccess escapes this
        // try and never reaches onFailure.
        client.coroutineScope.launch(Dispatchers.Main) {
            onSuccess(obj)
        }
    } catch (e: Exception) {
        HttpClient.logger.error("error parsing response from $url")
        client.coroutineScope.launch(Dispatchers.Main) {
            onFailure(e)
        }
    }
}
