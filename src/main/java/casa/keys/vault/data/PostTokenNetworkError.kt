/*
 * Passes the HTTP status and body to the failure handler as a Repository.NetworkError; a null body
 * becomes an empty string.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository
import kotlinx.coroutines.CoroutineScope

class PostTokenNetworkError(private val onFailure: (Any) -> Unit, private val responseCode: Int, private val bodyString: String?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onFailure(Repository.NetworkError(responseCode, bodyString.orEmpty()))
    }
}
