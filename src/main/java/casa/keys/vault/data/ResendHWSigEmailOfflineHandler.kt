/*
 * Reports offline mode to onFailure as an UnknownHostException with a fixed message.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

class ResendHWSigEmailOfflineHandler(
    private val onFailure: (Any?) -> Unit
) {
    fun execute() {
        onFailure.invoke(UnknownHostException("offline mode == true"))
    }
}
