package casa.keys.vault.data

/**
 * Invokes onSuccess directly on the current thread, with no dispatch to Main.
 */
internal fun <T> getCoSigningWalletGroupsCacheHit(onSuccess: (T) -> Unit, cacheObj: T) {
    // let the calling function know it was success
    onSuccess(cacheObj)
}
