/*
 * Deserializes a response body into the requested class with the client's parser. It then posts
 * either the parsed object or the parse error to a callback on the main dispatcher, using the
 * client's coroutine scope.
 */
package casa.keys.vault.data

import casa.keys.vault.model.WalletBalance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

class ResponseParseTask(
  private val client: HttpClient,
  private val bodyString: String,
  private val clazz: KClass<*>,
  private val url: String,
  private val onSuccess: (obj: Any) -> Unit,
  private val onFailure: (e: Exception) -> Unit
) {

  fun run() {
    try {
      // Deserialization runs on the calling thread. Only the callbacks are launched on
      // Dispatchers.Main.
      val dataObject = client.parser.deserialize(bodyString, clazz)
      client.coroutineScope.launch(Dispatchers.Main) {
        onSuccess(dataObject as WalletBalance)
      }
      return
    } catch (e: Exception) {
      // Only the URL is logged here. The exception itself goes to onFailure.
      HttpClient.logger.error("error parsing response from $url")
      client.coroutineScope.launch(Dispatchers.Main) {
        onFailure(e)
      }
    }
  }
}
