package casa.keys.vault.data

import java.net.UnknownHostException

private fun reportOffline(onFailure: (Exception) -> Unit) {
    // Offline mode is reported as UnknownHostException, the same type as an unresolvable host.
    onFailure(UnknownHostException("offline mode == true"))
}
