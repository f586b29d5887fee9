package casa.keys.vault.data

import java.net.UnknownHostException

/** Reports the locked state when fetching device groups to [onFailure]. */
class ReportDeviceGroupsLocked(
    private val onFailure: (Exception) -> Unit,
) {
    /**
     * The locked state also reports UnknownHostException; only the message distinguishes it from
     * offline mode.
     */
    fun run() = onFailure(UnknownHostException("device is locked"))
}
