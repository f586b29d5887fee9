/*
 * Deserializes a response body into the requested class with the client's parser and reports the
 * outcome. Both callbacks are launched on the main dispatcher in the client's own scope rather
 * than the one passed in, so invoke returns before either callback runs.
 */
package casa.keys.vault.data

import kotlin.reflect.KClass

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PostDeviceXPubParseResponse<T : Any>(
    private val client: HttpClient,
    private val bodyString: String,
    private val clazz: KClass<T>,
    private val url: String,
    private val onSuccess: (T) -> Unit,
    private val onFailure: (Exception) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Any parser exception goes to the catch, so onSuccess only receives a deserialized
            // value.
            val parsed = client.parser.deserialize(bodyString, clazz)
            // success dispatch
            client.coroutineScope.launch(Dispatchers.Main, block = { onSuccess(parsed as T) })
        } catch (e: Exception) {
            // failure dispatch
            HttpClient.logger.error("error parsing response from $url")
            client.coroutineScope.launch(
                Dispatchers.Main,
                block = { onFailure(e) }
            )
        }
        return Unit
    }
}
