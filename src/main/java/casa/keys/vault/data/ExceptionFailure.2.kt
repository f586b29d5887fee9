package casa.keys.vault.data

fun exceptionFailure(
    onFailure: (Any?) -> Unit,
    e: Exception
): Unit
{
    // Forwards the exception as it is, not wrapped like network errors.
    onFailure(e)
}
