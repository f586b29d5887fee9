/*
 * Wraps the stored response code and body text in a Repository.NetworkError and delivers it to
 * onFailure when run.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

class AssignKeyManagerNetworkErrorTask(
    private val onFailure: (Repository.NetworkError) -> Unit,
    private val responseCode: Int,
    private val bodyString: String,
) {
    fun run() {
        val networkError = Repository.NetworkError(
            responseCode,
            bodyString
        )
        onFailure(networkError)
    }
}
