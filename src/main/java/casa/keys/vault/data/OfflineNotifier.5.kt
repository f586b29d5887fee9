package casa.keys.vault.data

import java.net.UnknownHostException

internal class OfflineNotifier(
    private val onFailure: (Exception) -> Unit,
) {

    /**
     * Offline mode is reported as UnknownHostException, the same type as an unresolved host.
     */
    fun run() {
        onFailure(UnknownHostException("offline mode == true"))
    }
}
