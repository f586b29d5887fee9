/*
 * Function object that forwards each argument unchanged to the success callback.
 */
package casa.keys.vault.data

class CoSigningWalletGroupsCallback(private val onSuccess: (Any) -> Unit): (Any) -> Unit {
    override fun invoke(p1: Any) = onSuccess(p1)
}
