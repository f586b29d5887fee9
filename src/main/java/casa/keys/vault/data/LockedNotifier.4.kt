package casa.keys.vault.data

import java.net.UnknownHostException

internal class LockedNotifier(
    private val onFailure: (Exception) -> Unit,
) {

    /**
     * Same exception type as offline mode; only the message distinguishes a locked device.
     */
    fun run() {
        onFailure(UnknownHostException("device is locked"))
    }
}
