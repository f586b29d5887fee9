/*
 * Invoking it hands the stored response object to the stored success callback.
 */
package casa.keys.vault.data

class DeliverCachedSuccess internal constructor(
    private val onSuccess: (Any) -> Unit,
    private val respObj: Any,
) {
    operator fun invoke() {
        onSuccess(respObj)
    }
}
