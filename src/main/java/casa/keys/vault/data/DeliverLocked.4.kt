package casa.keys.vault.data

import java.net.UnknownHostException

/**
 * Uses the same exception type as offline mode. Only the message tells the two apart.
 */
internal fun deliverLocked(onFailure: (Throwable) -> Unit) {
  onFailure(UnknownHostException("device is locked"))
}
