package casa.keys.vault.data

import java.net.UnknownHostException

fun reportOffline(onFailure: (Exception) -> Unit) {
    // Offline mode is reported as UnknownHostException, like an unreachable host.
    onFailure(UnknownHostException("offline mode == true"))
}
