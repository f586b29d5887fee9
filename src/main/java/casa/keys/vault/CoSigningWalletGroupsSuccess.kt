/*
 * Success callback that hands a received list of WalletGroup values back to the coroutine awaiting
 * them.
 */
package casa.keys.vault

import casa.keys.vault.model.WalletGroup
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class CoSigningWalletGroupsSuccess(
    private val continuation: Continuation<List<WalletGroup>>
) : (List<WalletGroup>) -> Unit {
    override fun invoke(ret: List<WalletGroup>) = continuation.resume(ret)
}
