package casa.keys.vault.data

import java.net.UnknownHostException

/**
 * A locked device also yields UnknownHostException; only the message tells it apart from offline
 * mode.
 */
inline fun deliverLocked(onFailure: (e: Exception) -> Unit) {
    onFailure(UnknownHostException("device is locked"))
}
