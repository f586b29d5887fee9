package casa.keys.vault.data

import java.net.UnknownHostException

fun offlineFailure(
    onFailure: (Any?) -> Unit
): Unit
{
    // Offline mode is reported as an UnknownHostException, the same type a failed host lookup
    // raises.
    onFailure(UnknownHostException("offline mode == true"))
}
