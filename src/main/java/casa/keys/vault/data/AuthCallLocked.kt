package casa.keys.vault.data

import java.net.UnknownHostException

/**
 * Auth Call with device is locked
 * @param onFailure
 */
internal fun authCallLocked(onFailure: (e: Exception) -> Unit) {
    // Uses the same exception type as offline mode, so only the message tells them apart.
    onFailure(UnknownHostException("device is locked"))
}
