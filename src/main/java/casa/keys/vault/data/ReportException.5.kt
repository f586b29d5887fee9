package casa.keys.vault.data

/**
 * Passes the exception unchanged, on the caller's thread, not the main dispatcher.
 */
private fun HttpClient.reportException(onFailure: (Exception) -> Unit, exception: Exception) {
    onFailure(exception)
}
