/*
 * Turns a response body into an object of the requested class with the client's parser. It then
 * sends either the result or the parse exception to the matching callback, launched on the Main
 * dispatcher in the client's coroutine scope.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

fun productionRepositoryDoAuthPutParse(
            client: HttpClient,
            bodyString: String,
            clazz: KClass<*>,
            url: String,
            onSuccess: (Any?) -> Unit,
            onFailure: (Exception) -> Unit
        ) {
            try {
                val o1 =
                    client.parser.deserialize(bodyString, clazz)
                client.coroutineScope.launch(Dispatchers.Main) {
                    onSuccess(o1)
                }
            } catch (e: Exception) {
                // Only the URL is logged here, and the exception itself goes to onFailure.
                HttpClient.logger.error("error parsing response from " + url)
                client.coroutineScope.launch(Dispatchers.Main) {
                    onFailure(e)
                }
            }
        }
