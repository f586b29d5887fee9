/*
 * Holds an exception and, when invoked, hands it to the failure handler.
 */
package casa.keys.vault.data

class GetAuthExceptionLambda(
    private val onFailure: ExceptionHandler,
    private val e: Exception
) {
    suspend operator fun invoke() {
        onFailure(e)
    }
}
