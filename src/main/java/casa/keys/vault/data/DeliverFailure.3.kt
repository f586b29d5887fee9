package casa.keys.vault.data

/**
 * Hands the exception unchanged to onFailure on the caller's thread.
 */
internal fun deliverFailure(onFailure:(Exception)->Unit, exception:Exception) = onFailure(exception)
