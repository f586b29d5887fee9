package casa.keys.vault.data

import java.net.UnknownHostException

private fun reportOffline(onFailure: (Exception) -> Unit) {
    // Offline mode raises UnknownHostException, so handlers see the same type as an unreachable
    // host.
    onFailure.invoke(UnknownHostException("offline mode == true"))
}
