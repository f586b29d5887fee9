/*
 * Deserializes a response body into the requested class with the client's parser, then routes the
 * outcome through small handler wrappers. Parsing runs in the caller's coroutine. Each outcome is
 * launched as its own job in the client's scope, so invoke returns before any handler runs.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

// Parses the response body and reports the result on the main dispatcher.
class DeleteAuthParseLambda(
    private val client: HttpClient,
    private val bodyString: String,
    private val clazz: KClass<*>,
    private val url: String,
    private val onSuccess: SuccessHandler,
    private val onFailure: ExceptionHandler
) {
    suspend operator fun invoke() {
        try {
            val respObj = client.parser.deserialize(
                bodyString,
                clazz
            )
            // Success is delivered through the GetAuthSuccessLambda wrapper, which passes the
            // parsed object on unchanged.
            client.coroutineScope.launch(Dispatchers.Main) {
                GetAuthSuccessLambda(onSuccess, respObj)()
            }
        } catch (e: Exception) {
            HttpClient.logger.error("error parsing response from $url")
            client.coroutineScope.launch(Dispatchers.Main) {
                DeleteAuthExceptionLambda(
                    onFailure,
                    e
                )()
            }
        }
    }
}
