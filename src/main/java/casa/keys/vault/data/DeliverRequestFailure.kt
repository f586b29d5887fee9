/*
 * Invoking it hands the stored exception to the stored failure callback.
 */
package casa.keys.vault.data

class DeliverRequestFailure internal constructor(
    private val onFailure: (throws: Throwable) -> Unit,
    private val e: Exception,
) {
    operator fun invoke() {
        onFailure(e)
    }
}
