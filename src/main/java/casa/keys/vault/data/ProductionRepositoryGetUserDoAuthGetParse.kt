/*
 * Delivers a successful body to onSuccess at once. When respClazz is non-null, it also saves the
 * raw text under the URL on an IO coroutine without waiting for the save.
 */
package casa.keys.vault.data

import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ProductionRepositoryGetUserDoAuthGetParse(
    private val client: HttpClient,
    private val respText: String,
    private val respClazz: KClass<*>?,
    private val url: String,
    private val onSuccess: (String) -> Unit,
    private val onFailure: (Exception) -> Unit
) {
    public suspend fun run() {
        client.coroutineScope.launch(Dispatchers.IO) {
            respClazz?.let {
                client.repository.save(url, respText)
            }
        }
        onSuccess(respText)
    }

}
