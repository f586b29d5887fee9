package casa.keys.vault.data

internal suspend fun notifyException(
    onFailure: (Exception) -> Unit,
    e: Exception
) {
    // Passes e unchanged, on the calling dispatcher rather than on Main.
    onFailure(e)
}
