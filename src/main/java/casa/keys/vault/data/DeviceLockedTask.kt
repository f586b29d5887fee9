/*
 * Reports a locked device to the failure callback as an UnknownHostException when run.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

class DeviceLockedTask(private val onFailure: (e: Exception) -> Unit) {

  fun run() {
    onFailure(UnknownHostException("device is locked"))
  }
}
