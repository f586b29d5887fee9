/*
 * Hands onFailure a Repository.NetworkError carrying the response code and body, on the calling
 * thread.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

class NetworkErrorNotify(
    private val onFailure: (Throwable) -> Unit,
    private val responseCode: Int,
    private val bodyString: String,
) {
    fun run() {
        onFailure(Repository.NetworkError(responseCode, bodyString))
    }
}
