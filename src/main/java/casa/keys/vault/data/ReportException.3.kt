package casa.keys.vault.data

/**
 * Passes the exception through unchanged, on the calling thread.
 */
fun reportException(onFailure: (Exception) -> Unit, e: Exception) {
    onFailure(e)
}
