/*
 * Reports offline mode to the failure callback as an UnknownHostException when run.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

class OfflineTask(private val onFailure: (e: Exception) -> Unit) {

  fun run() {
    onFailure(UnknownHostException("offline mode == true"))
  }
}
