package casa.keys.vault.data

/**
 * Runs onFailure synchronously with the exception unchanged, with no logging or main-dispatcher
 * switch.
 */
fun reportFailure(onFailure: (Exception) -> Unit, e: Exception) {
    onFailure(e)
}
