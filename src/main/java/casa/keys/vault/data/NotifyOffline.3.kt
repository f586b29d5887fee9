package casa.keys.vault.data

import java.net.UnknownHostException

fun HttpClient.notifyOffline(onFailure: (Exception) -> Unit) {
    // Same exception type as an unresolvable host; runs on the calling thread.
    onFailure(UnknownHostException("offline mode == true"))
}
