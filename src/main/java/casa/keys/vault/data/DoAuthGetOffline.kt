/*
 * Reports offline mode to the failure callback as an UnknownHostException.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

internal class DoAuthGetOffline(
  private val onFailure: (Exception) -> Unit
) {
  fun run() {
    onFailure(UnknownHostException("offline mode == true"))
  }
}
