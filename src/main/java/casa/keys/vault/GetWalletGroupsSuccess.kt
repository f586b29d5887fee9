package casa.keys.vault

import casa.keys.vault.model.WalletGroup
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Success callback that delivers the wallet-group list to the suspended coroutine; each instance
 * should be invoked once.
 */
internal class GetWalletGroupsSuccess constructor(
    private val continuation: Continuation<List<WalletGroup>>
) : (List<WalletGroup>) -> Unit {
    override fun invoke(ret: List<WalletGroup>) {
        continuation.resume(ret)
    }
}
