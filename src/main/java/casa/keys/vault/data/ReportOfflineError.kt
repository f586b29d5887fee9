/*
 * Reports offline mode as an UnknownHostException, calling onFailure on the caller's thread.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

fun reportOfflineError(onFailure: (Exception) -> Unit) {
    onFailure(UnknownHostException("offline mode == true"))
}
