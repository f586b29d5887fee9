/*
 * Wraps an exception so that run passes it to onFailure later.
 */
package casa.keys.vault.data

class RegisterFailureCall (
    private val onFailure: (Exception) -> Unit,
    private val exception: Exception
) {
    fun run() {
        onFailure(exception)
    }
}
