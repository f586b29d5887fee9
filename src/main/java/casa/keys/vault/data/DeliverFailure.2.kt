package casa.keys.vault.data

/**
 * Passes the exception through unchanged; being inline, onFailure may use non-local returns.
 */
inline fun deliverFailure(
    onFailure: (e: Exception) -> Unit, exception: Exception
) { onFailure(exception) }
