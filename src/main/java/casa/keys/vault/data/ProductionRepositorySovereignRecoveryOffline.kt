/*
 * Signals offline mode through onFailure as an UnknownHostException carrying a fixed message.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

internal fun ProductionRepositorySovereignRecoveryOffline(
    onFailure: (java.lang.Exception) -> Unit,
) {
    onFailure(UnknownHostException("offline mode == true"))
}
