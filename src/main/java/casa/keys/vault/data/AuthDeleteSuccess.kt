package casa.keys.vault.data

/**
 * Auth deletion success
 * @param onSuccess
 * @param respObj
 */
internal fun <T : Any?> authDeleteSuccess(onSuccess: (T?) -> Unit, respObj : T?) {
    // Passes respObj unchanged, null included, on the calling thread, with no switch to Main.
    onSuccess(respObj)
}
