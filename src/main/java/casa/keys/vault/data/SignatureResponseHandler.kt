package casa.keys.vault.data

import casa.keys.vault.model.CasaTx
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

internal fun HttpClient.handleSignatureResponse(
    bodyString: String,
    clazz: KClass<*>,
    url: String,
    onSuccess: (CasaTx.Transaction.Signature) -> Unit,
    onFailure: (Throwable) -> Unit,
) {
    // Exactly one callback is launched per body. onFailure receives the parse exception itself,
    // and the URL appears only in the log line.
    try {
        val response = parser.deserialize(bodyString, clazz)
        // The cast to the signature type happens on the main dispatcher, outside the parse error handling.
        coroutineScope.launch(Dispatchers.Main) { onSuccess(response as CasaTx.Transaction.Signature) }
    } catch (e: Exception) {
        HttpClient.logger.error("error parsing response from $url")
        coroutineScope.launch(Dispatchers.Main) { onFailure(e) }
    }
}
