package casa.keys.vault

import casa.keys.vault.model.WalletGroup
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Success callback that resumes the coroutine with the wallet-group list; an empty list is passed
 * through unchanged.
 */
internal class GetWalletGroupsNoCacheSuccess constructor(
    private val continuation: Continuation<List<WalletGroup>>
) : (List<WalletGroup>) -> Unit {
    override fun invoke(ret: List<WalletGroup>) {
        continuation.resume(ret)
    }
}
