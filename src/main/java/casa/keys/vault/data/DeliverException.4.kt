package casa.keys.vault.data

private fun deliverException(onFailure: (Exception) -> Unit, ex: Exception) {
    // Passes the exception through unchanged, on the caller's thread, without logging.
    onFailure(ex)
}
