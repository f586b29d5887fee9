package casa.keys.vault.data

import java.net.UnknownHostException

/**
 * Offline mode arrives as UnknownHostException, the same type a failed host lookup gives.
 */
inline fun notifyOffline(onFailure: (Exception) -> Unit) = onFailure(UnknownHostException("offline mode == true"))
