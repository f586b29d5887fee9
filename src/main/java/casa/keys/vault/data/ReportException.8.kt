package casa.keys.vault.data

fun reportException(
    onFailure: (Exception) -> Unit,
    e: Exception
) {
    // The callback runs on the caller's thread, not on Main.
    onFailure(e)
}
