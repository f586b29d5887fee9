/*
 * When invoked, passes the parsed response object, which may be null, to the success handler.
 */
package casa.keys.vault.data

class GetAuthSuccessLambda(
    private val onSuccess: SuccessHandler,
    private val respObj: Any?
) {
    suspend operator fun invoke() {
        onSuccess(respObj)
    }
}
