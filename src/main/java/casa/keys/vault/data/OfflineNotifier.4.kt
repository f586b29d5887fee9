package casa.keys.vault.data

import java.net.UnknownHostException

/**
 * Offline mode surfaces as UnknownHostException, the same type an unreachable host raises.
 */
private fun notifyOffline(
    onFailure: (Any?) -> Unit
) = onFailure(UnknownHostException("offline mode == true"))
