package casa.keys.vault.data

import java.net.UnknownHostException

private inline fun reportOffline(
    crossinline onFailure: (Throwable?) -> Unit
) {
    // UnknownHostException makes offline mode share the type of a failed host lookup.
    onFailure(UnknownHostException("offline mode == true"))
}
