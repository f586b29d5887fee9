/*
 * Holds a success callback and its response, delivered when invoked.
 */
package casa.keys.vault.data

class DeliverSuccess internal constructor(
    private val onSuccess: (Any) -> Unit,
    private val respObj: Any,
) {
    operator fun invoke() {
        onSuccess(respObj)
    }
}
