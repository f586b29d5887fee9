/*
 * Reports offline mode as an UnknownHostException, so by type it looks the same as a host lookup
 * failure.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

fun notifyRecoveryOffline(onFailure: (Exception) -> Unit) {
    onFailure(UnknownHostException("offline mode == true"))
}
