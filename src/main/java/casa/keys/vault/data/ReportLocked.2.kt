package casa.keys.vault.data

import java.net.UnknownHostException

/**
 * Also an UnknownHostException; only the message separates it from offline mode.
 */
fun reportLocked(onFailure: (Exception) -> Unit) {
    onFailure(UnknownHostException("device is locked"))
}
