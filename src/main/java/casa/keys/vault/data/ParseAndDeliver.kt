/*
 * Deserializes a response body with the client's parser, then on the Main dispatcher passes the
 * object to the success callback or the exception to the failure callback.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

class ParseAndDeliver internal constructor(
    private val client: HttpClient,
    private val bodyString: String,
    private val clazz: KClass<*>,
    private val url: String,
    private val onSuccess: (respObj: Any) -> Unit,
    private val onFailure: (e: Throwable) -> Unit,
) {
    operator fun invoke() { 
        try {
            // The !! makes a null result throw, so it reaches the failure path below.
            val respObj = client.parser.deserialize(bodyString, clazz)!!
            client.coroutineScope.launch(Dispatchers.Main) {
                DeliverSuccess(
                    onSuccess,
                    respObj
                )()
            }
        } catch (e: Exception) {
            HttpClient.logger.error("error parsing response from $url")
            client.coroutineScope.launch(Dispatchers.Main) {
                DeliverParseFailure(onFailure, e)()
            }
        }
    }
}
