package casa.keys.vault.data

import java.net.UnknownHostException

/**
 * Reports offline mode as UnknownHostException, the type used for unresolvable hosts.
 */
internal class DoAuthPostOffline(
  private val onFailure: (Exception) -> Unit
) {
  fun run() {
    onFailure(UnknownHostException("offline mode == true"))
  }
}
