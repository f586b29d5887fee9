/*
 * Deserializes a response body into clazz with the client's parser, then posts the outcome on the
 * main dispatcher of the client's coroutine scope. A parsed value goes to onSuccess as a list of
 * signatures. A parse exception is logged with the URL and goes to onFailure.
 */
package casa.keys.vault.data

import casa.keys.vault.model.CasaTx
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun parseResponse(
    client: HttpClient,
    bodyString: String,
    clazz: KClass<*>,
    url: String,
    onSuccess: (List<CasaTx.Transaction.Signature>) -> Unit,
    onFailure: (Any?) -> Unit
) : Unit
{
    try {
        val parsed = client.parser.deserialize(bodyString, clazz)
        // The cast is made on the main thread, outside this try block
        client.coroutineScope.launch(Dispatchers.Main)
        { onSuccess(parsed as List<CasaTx.Transaction.Signature>) }
    }
    catch (e: Exception) {
        HttpClient.logger.error("error parsing response from $url")
        client.coroutineScope.launch(Dispatchers.Main)
        { onFailure(e) }
    }

}
