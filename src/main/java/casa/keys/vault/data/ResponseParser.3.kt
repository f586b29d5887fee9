package casa.keys.vault.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

class ResponseParser(
  private val client: HttpClient,
  private val bodyString: String,
  private val clazz: KClass<*>,
  private val url: String,
  private val onSuccess: (result: Any?) -> Unit,
  private val onFailure: (e: Exception) -> Unit
) {

  /**
   * Parsing runs on the caller's thread and only the callbacks are posted to Main. An exception
   * thrown inside onSuccess is therefore not caught here.
   */
  fun invokeSuspend() {
    @Suppress("TooGenericExceptionCaught")
    try {
      val result = client.parser.deserialize(bodyString, clazz)
      client.coroutineScope.launch(Dispatchers.Main) {
        onSuccess.invoke(result)
      }
    } catch (e: Exception) {
      HttpClient.logger.error("error parsing response from " + this.url)
      client.coroutineScope.launch(Dispatchers.Main) {
        onFailure.invoke(e)
      }
    }
  }

}
