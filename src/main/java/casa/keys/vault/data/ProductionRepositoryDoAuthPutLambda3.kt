package casa.keys.vault.data

fun productionRepositoryDoAuthPutLambda3(
        onFailure: (Exception) -> Unit,
        e: Exception
    ) {
        // Passes the exception through unchanged, on whichever thread calls this function.
        onFailure(e)
    }
