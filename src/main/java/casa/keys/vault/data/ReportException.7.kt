package casa.keys.vault.data

/**
 * Passes the exception through unchanged on the caller's thread, without logging.
 */
private fun reportException(onFailure: (Exception) -> Unit, e: Exception) {
    onFailure(e)
}
