package casa.keys.vault.data

/**
 * The exception passes through unchanged, on the caller's thread.
 */
@Suppress("FunctionName")
internal fun ProductionRepository.notifyFailure(onFailure: (Exception) -> Unit, e: Exception) = onFailure(e)
