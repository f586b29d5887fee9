package casa.keys.vault.data

import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Deliver successful response by invoking the given
 * [onSuccess] callback with an object from the
 * parsed (deserialized) response.  Or if there's
 * a problem parsing the response call the [onFailure]
 * callback.
 */
internal suspend fun HttpClient.DeliverParsedResponse(
    bodyString: String,
    clazz: KClass<*>,
    url: String,
    onSuccess: ((Any?) -> Unit),
    onFailure: (Exception) -> Unit
) {
    try {
        val result =
            parser.deserialize(bodyString, clazz)
        // Parsing stays on the calling dispatcher and only the callback moves to Main. An
        // exception thrown by onSuccess is not caught by this try.
        coroutineScope.launch(Dispatchers.Main) {
            onSuccess(result)
        }
    } catch (ex: Exception) { // error parsing body
        HttpClient.logger.error("error parsing response from $url")
        coroutineScope.launch(Dispatchers.Main) {
            onFailure(ex)
        }
    }
}
