package casa.keys.vault.data

import java.net.UnknownHostException

internal suspend fun notifyOffline(
    onFailure: (Exception) -> Unit
) {
    // Offline mode is reported with the same exception type as an unreachable host.
    onFailure(UnknownHostException("offline mode == true"))
}
