package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

/**
 * Parses on the caller's thread, then runs either callback on Main, so exceptions from callbacks
 * escape this catch.
 */
internal fun HttpClient.parseResponse(
  bodyString: String,
  clazz: KClass<*>,
  url: String,
  onSuccess: (Any) -> Unit,
  onFailure: (Exception) -> Unit
) = try {
  val parsed = parser.deserialize(bodyString, clazz)
  coroutineScope.launch(Dispatchers.Main) { onSuccess(parsed) }
} catch (e: Exception) {
  HttpClient.logger.error("error parsing response from $url")
  coroutineScope.launch(Dispatchers.Main) { notifyParseFailure(onFailure, e) }
}
