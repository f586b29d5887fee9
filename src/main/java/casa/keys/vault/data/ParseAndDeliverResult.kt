/*
 * Deserializes a response body into the requested class with the client's parser. It then posts
 * either the result to onSuccess or the exception to onFailure, on the main dispatcher in the
 * client's coroutine scope.
 */
package casa.keys.vault.data

import kotlin.reflect.KClass

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun parseAndDeliverResult(client:HttpClient, bodyString:String, clazz:KClass<*>, url:String, onSuccess:(res:Any?)->Unit, onFailure:(e:Exception)->Unit) {
    try {
        val res = client.parser.deserialize(bodyString, clazz)
        // The try block only covers deserialization, so an exception thrown inside onSuccess is
        // not caught here.
        client.coroutineScope.launch(Dispatchers.Main) {
            onSuccess(res)
        }
    } catch (e:Exception) {
        // The log line holds only the URL; the exception itself goes to onFailure.
        HttpClient.logger.error("error parsing response from $url")
        client.coroutineScope.launch(Dispatchers.Main) {
            onFailure(e)
        }
    }
}
