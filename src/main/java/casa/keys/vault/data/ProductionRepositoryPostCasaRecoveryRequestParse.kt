/*
 * Deserializes a response body into the requested class, then hands the result or the error to the
 * matching callback on the main dispatcher.
 */
package casa.keys.vault.data

import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ProductionRepositoryPostCasaRecoveryRequestParse(
private val client: HttpClient,
private val bodyString: String,
private val clazz: KClass<*>,
private val url: String,
private val onSuccess: (Any) -> Unit,
private val onFailure: (Exception) -> Unit,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    try {
      // A null from the parser throws here, so it reaches onFailure just like a parse error.
      val r = client.parser.deserialize(bodyString, clazz)!!
      client.coroutineScope.launch(Dispatchers.Main) { onSuccess(r) }
    } catch (e: Exception) {
      HttpClient.logger.error("error parsing response from " + url)
      client.coroutineScope.launch(Dispatchers.Main) { onFailure(e) }
    }
  }

}
