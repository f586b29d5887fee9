/*
 * Reports offline mode to onFailure as an UnknownHostException when run.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

class AssignKeyManagerOfflineTask(
    private val onFailure: (e: Exception) -> Unit,
) {
    fun run() {
        onFailure(UnknownHostException("offline mode == true"))
    }
}
