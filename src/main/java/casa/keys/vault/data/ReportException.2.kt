package casa.keys.vault.data

internal suspend fun reportException(
    ex: Exception,
    onFailure: (Exception) -> Unit
) {
    // Delivered unchanged on the caller's dispatcher, with no switch to Main.
    onFailure(ex)
}
