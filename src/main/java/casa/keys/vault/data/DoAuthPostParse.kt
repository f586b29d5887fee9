/*
 * Deserializes the body into the requested class with the client's parser, then posts the object
 * or the parse exception to the matching callback on the main dispatcher.
 */
package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

internal class DoAuthPostParse(
  private val client: HttpClient,
  private val bodyString: String,
  private val clazz: KClass<*>,
  private val url: String,
  private val onSuccess: (Any?) -> Unit,
  private val onFailure: (Exception) -> Unit
) {
  fun run() {
    try {
      val obj = client.parser.deserialize(bodyString, clazz)
      client.coroutineScope.launch(Dispatchers.Main) {
        onSuccess(obj)
      }
    } catch (e: Exception) {
      // The log line names only the URL, not the body that failed to parse.
      HttpClient.logger.error("error parsing response from $url")
      client.coroutineScope.launch(Dispatchers.Main) {
        onFailure(e)
      }
    }
  }
}
