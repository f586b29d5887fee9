/*
 * Passes a stored exception unchanged to onFailure on the calling thread.
 */
package casa.keys.vault.data

class ParseFailureNotify(
    private val onFailure: (Throwable) -> Unit,
    private val e: Exception,
) {
    fun run() {
        onFailure(e)
    }
}
