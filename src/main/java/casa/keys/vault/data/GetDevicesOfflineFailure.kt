/*
 * Reports offline mode to the failure callback as an UnknownHostException, the same exception type
 * the locked-device path uses.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

inline fun getDevicesOfflineFailure(
    crossinline onFailure: (Throwable) -> Unit,
) {
    onFailure(UnknownHostException("offline mode == true"))
}
