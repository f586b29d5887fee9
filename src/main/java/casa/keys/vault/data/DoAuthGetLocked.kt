/*
 * Reports a locked device to the failure callback as an UnknownHostException.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

internal class DoAuthGetLocked(
  private val onFailure: (Exception) -> Unit
) {
  fun run() {
    onFailure(UnknownHostException("device is locked"))
  }
}
