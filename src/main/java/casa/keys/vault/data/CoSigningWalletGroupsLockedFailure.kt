/*
 * Reports a locked device to onFailure as an UnknownHostException when invoked.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

class CoSigningWalletGroupsLockedFailure(
    private val onFailure: (Any) -> Unit
){
    suspend operator fun invoke() = onFailure(UnknownHostException("device is locked"))
}
