package casa.keys.vault.data

import java.net.UnknownHostException

internal fun ProductionRepositorySovereignRecoveryDoAuthPost1_5(
    onFailure: (java.lang.Exception) -> Unit,
) {
    // Same exception type as offline mode; only the message tells them apart.
    onFailure(UnknownHostException("device is locked"))
}
