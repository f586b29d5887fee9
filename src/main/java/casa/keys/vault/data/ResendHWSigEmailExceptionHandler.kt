/*
 * Forwards the stored exception unchanged to the failure callback.
 */
package casa.keys.vault.data

class ResendHWSigEmailExceptionHandler(
    private val onFailure: (Any?) -> Unit,
    private val e: Exception,
) {
    fun execute() {
        onFailure.invoke(e)
    }
}
