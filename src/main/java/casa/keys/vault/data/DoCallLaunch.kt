/*
 * Deserializes a response body into the given class with the client's parser, then posts either
 * the parsed object or the thrown exception to its callback on the main dispatcher, logging the
 * url on failure.
 */
package casa.keys.vault.data

import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Function does call launch
 * @param bodyString
 * @param clazz
 * @param url
 * @param onSuccess
 * @param onFailure
 */
internal fun <T : Any> HttpClient.doCallLaunch(bodyString: String, clazz : KClass<*>, url : String, onSuccess: (T) -> Unit, onFailure: (Exception) -> Unit) {
    try {
        // Any exception from deserialize skips the success launch, so onSuccess runs only with a
        // parsed object.
        val respObj = parser.deserialize(bodyString, clazz) as T
        coroutineScope.launch(Dispatchers.Main) {
            onSuccess(respObj)
        }
    }
    catch (e : Exception) {
        HttpClient.logger.error("error parsing response from ${url}")
        coroutineScope.launch(Dispatchers.Main) {
            onFailure(e)
        }
    }
}
