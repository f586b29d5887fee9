package casa.keys.vault.data

import java.net.UnknownHostException

// we know locally that we don't have any reception.
// Do not even try
private fun reportOffline(onFailure: (Exception) -> Unit) {
    // Uses the same exception type as a failed host lookup, so one handler covers both.
    onFailure.invoke(UnknownHostException("offline mode == true"))
}
