/*
 * Reports a locked device to a failure callback as an UnknownHostException.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

private fun reportDeviceLocked(onFailure: (Exception) -> Unit) {
    onFailure.invoke(UnknownHostException("device is locked"))
}
