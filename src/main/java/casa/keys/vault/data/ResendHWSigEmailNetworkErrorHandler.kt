/*
 * Wraps an HTTP response code and body in a Repository.NetworkError and passes it to the failure
 * callback.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

class ResendHWSigEmailNetworkErrorHandler(
    private val onFailure: (Any?) -> Unit,
    private val responseCode: Int,
    private val bodyString: String,
) {
    fun execute() {
        onFailure.invoke(
            Repository.NetworkError(
                responseCode,
                bodyString
            )
        )
    }
}
