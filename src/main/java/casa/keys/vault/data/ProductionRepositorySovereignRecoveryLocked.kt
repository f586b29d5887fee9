/*
 * Signals a locked device through onFailure, reusing UnknownHostException as the failure type.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

internal fun ProductionRepositorySovereignRecoveryLocked(
    onFailure: (java.lang.Exception) -> Unit,
) {
    onFailure(UnknownHostException("device is locked"))
}
