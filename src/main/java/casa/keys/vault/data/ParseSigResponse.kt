/*
 * Deserializes a response body into the requested class with the client's parser, then delivers
 * either the result or the error on the main dispatcher.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

fun parseSigResponse(
    client: HttpClient,
    bodyString: String,
    clazz: KClass<*>,
    url: String,
    onSuccess: (sigResponse: Any) -> Any?,
    onFailure: (exception: Exception) -> Any?
) {
    try {
        // A null result throws here, so it also reaches onFailure.
        val bodyJson = client.parser.deserialize(bodyString, clazz)!!
        client.coroutineScope.launch(Dispatchers.Main) { onSuccess(bodyJson) }
    } catch (e: Exception) {
        HttpClient.logger.error("error parsing response from $url")
        client.coroutineScope.launch(Dispatchers.Main) { onFailure(e) }
    }
}
