/*
 * Parses a response body with the client's parser and posts the result, cast to AuthTokens, or the
 * parse exception to its callback on the main dispatcher via the client's coroutine scope.
 */
package casa.keys.vault.data

import casa.keys.vault.model.AuthTokens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

internal fun fetchCredentialsDoCall(
    client: HttpClient,
    bodyString: String,
    clazz: KClass<*>,
    url: String,
    onSuccess: (AuthTokens) -> Unit,
    onFailure: (Exception) -> Unit
) {
    try {
        val response = client.parser.deserialize(bodyString, clazz)
        client.coroutineScope.launch(Dispatchers.Main) {
            onSuccess(response as AuthTokens)
        }
    } catch (e: Exception) {
        HttpClient.logger.error("error parsing response from $url")
        client.coroutineScope.launch(Dispatchers.Main) {
            onFailure(e)
        }
    }
}
