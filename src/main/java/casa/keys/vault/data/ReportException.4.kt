package casa.keys.vault.data

/**
 * Calls the callback directly on the current thread, without switching dispatchers.
 */
private fun reportException(onFailure: (Exception) -> Unit, e: Exception) {
    onFailure.invoke(e)
}
