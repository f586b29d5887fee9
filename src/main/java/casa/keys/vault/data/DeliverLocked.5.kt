package casa.keys.vault.data

import java.net.UnknownHostException

private fun deliverLocked(onFailure: (Exception) -> Unit) {
    // Also an UnknownHostException; only the message separates locked from offline.
    onFailure(UnknownHostException("device is locked"))
}
