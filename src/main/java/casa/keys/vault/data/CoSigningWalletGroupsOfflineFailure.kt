/*
 * Reports offline mode to onFailure as an UnknownHostException when invoked.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

class CoSigningWalletGroupsOfflineFailure(
    private val onFailure: (Any) -> Unit
){
    suspend operator fun invoke() = onFailure(UnknownHostException("offline mode == true"))
}
