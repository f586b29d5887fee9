/*
 * Deserializes a response body into the requested class with the client's parser, then launches
 * either the success or the failure handler in the client's coroutine scope. Handlers are launched
 * rather than awaited, so invoke returns before either one runs.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

// Parses the response body and reports the result on the main dispatcher.
class GetAuthParseLambda(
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
            client.coroutineScope.launch(Dispatchers.Main) {
                GetAuthSuccessLambda(onSuccess, respObj)()
            }
        } catch (e: Exception) {
            // Any exception thrown by deserialize lands here; only the URL is logged, and the
            // exception itself goes to onFailure.
            HttpClient.logger.error("error parsing response from $url")
            client.coroutineScope.launch(Dispatchers.Main) {
                GetAuthExceptionLambda(onFailure, e)()
            }
        }
    }
}
