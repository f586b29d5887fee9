package casa.keys.vault.data

inline fun HttpClient.reportException(e: Exception, crossinline onFailure: (Exception) -> Unit) {
    // Forwards the exception unchanged and synchronously, without logging or switching threads.
    onFailure(e)
}
