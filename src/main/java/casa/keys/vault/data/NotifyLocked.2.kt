package casa.keys.vault.data

import java.net.UnknownHostException

/**
 * A locked device also uses UnknownHostException; only the message tells it from offline.
 */
inline fun notifyLocked(onFailure: (Exception) -> Unit) = onFailure(UnknownHostException("device is locked"))
