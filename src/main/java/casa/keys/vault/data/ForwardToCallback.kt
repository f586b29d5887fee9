/*
 * Wraps onSuccess as a Function1 that passes each response through unchanged.
 */
package casa.keys.vault.data

class ForwardToCallback(
    private val onSuccess: (Any) -> Unit,
) : Function1<Any, Unit> {
    override fun invoke(it: Any) {
        onSuccess(it)
    }
}
