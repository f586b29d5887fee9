/*
 * Parses a response body into the requested class and hands the result, or the parsing exception,
 * to the callbacks on the main dispatcher.
 */
package casa.keys.vault.data

import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun HttpClient.deserializeAndDeliver(
  bodyString: String,
  clazz: KClass<*>,
  url: String,
  onSuccess: (Any?) -> Unit,
  onFailure: (Throwable) -> Unit
) {
  try {
    val result = parser.deserialize(bodyString, clazz)
    coroutineScope.launch(Dispatchers.Main) { onSuccess(result) }
  } catch (e: Exception) {
    // Only the URL is logged here; the exception goes to onFailure.
    HttpClient.logger.error("error parsing response from $url")
    coroutineScope.launch(Dispatchers.Main) { deliverException(onFailure, e) }
  }
}
