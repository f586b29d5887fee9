/*
 * Reports offline mode to the failure callback as an UnknownHostException, invoked directly.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

fun productionRepositoryPostRecoveryResponseOffline(
    onFailure: (e: Throwable) -> Unit
) {
    onFailure(UnknownHostException("offline mode == true"))
}
