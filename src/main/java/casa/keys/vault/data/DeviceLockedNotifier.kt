/*
 * Signals a locked device through a caller-supplied failure callback.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

/**
 * Passes onFailure an UnknownHostException carrying the message "device is locked".
 */
private fun notifyDeviceLocked(
    onFailure: (Any?) -> Unit
) = onFailure(UnknownHostException("device is locked"))
