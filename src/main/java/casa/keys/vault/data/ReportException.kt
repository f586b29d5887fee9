package casa.keys.vault.data

// passes the caught exception to the failure callback
private fun reportException(onFailure: (Exception) -> Unit, e: Exception) {
    // Runs on the caller's thread, with no switch to the main thread.
    onFailure.invoke(e)
}
