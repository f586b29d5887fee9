package casa.keys.vault.data

import java.net.UnknownHostException

private fun deliverOffline(onFailure: (Exception) -> Unit) {
    // Uses UnknownHostException, the same type a failed host lookup throws.
    onFailure(UnknownHostException("offline mode == true"))
}
