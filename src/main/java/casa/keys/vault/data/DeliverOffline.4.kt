package casa.keys.vault.data

import java.net.UnknownHostException

/**
 * Offline mode is reported as UnknownHostException, so callers see it as an unreachable host.
 */
internal fun deliverOffline(onFailure: (Throwable) -> Unit) {
  onFailure(UnknownHostException("offline mode == true"))
}
