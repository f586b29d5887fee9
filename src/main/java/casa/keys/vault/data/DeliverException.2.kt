package casa.keys.vault.data

suspend fun deliverException(onFailure:(e:Exception)->Unit, e:Exception) {
    // Passes the exception on unchanged, on the caller's context, without logging it.
    onFailure(e)
}
