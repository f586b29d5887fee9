/*
 * When invoked, turns a failed response's status code and body text into a Repository.NetworkError
 * and passes it to the failure handler.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

class DeleteAuthFailureLambda(
    private val onFailure: ExceptionHandler,
    private val responseCode: Int,
    private val bodyString: String
) {
    suspend operator fun invoke() {
        onFailure(
            Repository.NetworkError(responseCode, bodyString)
        )
    }
}
