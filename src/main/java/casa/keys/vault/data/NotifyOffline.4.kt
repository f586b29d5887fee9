package casa.keys.vault.data

import java.net.UnknownHostException

/**
 * Offline mode is reported as UnknownHostException, the type a failed host lookup raises.
 */
@Suppress("FunctionName")
internal fun ProductionRepository.notifyOffline(onFailure: (Exception) -> Unit) =
        onFailure(UnknownHostException("offline mode == true"))
