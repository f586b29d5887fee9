/*
 * Reports a locked device through the failure callback as an UnknownHostException.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

internal fun notifyLocked(onFailure: (Exception) -> Unit) {
  onFailure(UnknownHostException("device is locked"))
}
