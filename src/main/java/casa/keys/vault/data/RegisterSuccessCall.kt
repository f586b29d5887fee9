/*
 * Wraps a response object so that run passes it to onSuccess later.
 */
package casa.keys.vault.data

class RegisterSuccessCall (
    private val onSuccess: (Any) -> Unit,
    private val respObj: Any?
) {
    fun run() {
        onSuccess(respObj as Any)
    }
}
