/*
 * Reports a locked device to onFailure as an UnknownHostException when run.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

class AssignKeyManagerLockedTask(
    private val onFailure: (e: Exception) -> Unit,
) {
    fun run() {
        onFailure(UnknownHostException("device is locked"))
    }
}
