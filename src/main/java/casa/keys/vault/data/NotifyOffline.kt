/*
 * Reports offline mode through the failure callback as an UnknownHostException.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

internal fun notifyOffline(onFailure: (Exception) -> Unit) {
  onFailure.invoke(UnknownHostException("offline mode == true"))
}
