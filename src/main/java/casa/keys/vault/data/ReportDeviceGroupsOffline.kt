package casa.keys.vault.data

import java.net.UnknownHostException

/** Reports offline mode when fetching device groups to [onFailure]. */
class ReportDeviceGroupsOffline(
    private val onFailure: (Exception) -> Unit,
) {
    /**
     * Offline mode is reported as UnknownHostException, so it reaches onFailure like an
     * unreachable host.
     */
    fun run() = onFailure(UnknownHostException("offline mode == true"))
}
