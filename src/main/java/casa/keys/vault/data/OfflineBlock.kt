/*
 * Reports offline mode to the failure callback as an UnknownHostException.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

private suspend fun offlineBlock(
    onFailure: (error: Throwable) -> Unit,
) {
    onFailure(UnknownHostException("offline mode == true"))
}
