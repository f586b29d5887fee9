package casa.keys.vault.data

/**
 * Calls onFailure directly on the caller's thread, unlike parseResponse, which posts to Main.
 */
private fun notifyException(
    e: Exception, onFailure: (Any?) -> Unit
) = onFailure(e)
