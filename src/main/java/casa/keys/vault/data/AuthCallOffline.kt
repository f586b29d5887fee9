package casa.keys.vault.data

import java.net.UnknownHostException

/**
 * Auth Call with offline mode == true
 * @param onFailure
 */
internal fun authCallOffline(onFailure: (e: Exception) -> Unit) {
    // offline mode is enabled
    onFailure(UnknownHostException("offline mode == true"))
}
