/*
 * Adapts a callback that accepts nullable values to the non-null callback type.
 */
package casa.keys.vault.data

internal class ForwardingSuccessCallback(private val onSuccess: (Any?) -> Unit) : (Any) -> Unit {
    override fun invoke(it: Any) {
        onSuccess(it)
    }
}
