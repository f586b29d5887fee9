package casa.keys.vault.data

import java.net.UnknownHostException

/**
 * Offline mode is reported with UnknownHostException, the type a failed host lookup throws.
 */
inline fun deliverOffline(
    onFailure: (e: Exception) -> Unit
) { onFailure(UnknownHostException("offline mode == true")) }
