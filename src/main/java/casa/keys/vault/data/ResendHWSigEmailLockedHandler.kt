/*
 * Reports a locked device to onFailure as an UnknownHostException with a fixed message.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

class ResendHWSigEmailLockedHandler(
    private val onFailure: (Any?) -> Unit
) {
    fun execute() {
        onFailure.invoke(UnknownHostException("device is locked"))
    }
}
