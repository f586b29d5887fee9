/*
 * Hands an already cached Prices object straight to the success callback.
 */
package casa.keys.vault.data

import casa.keys.vault.model.Prices

internal suspend fun deliverCachedPrices(onSuccess: (Prices) -> Unit, cacheObj: Prices) {
    onSuccess(cacheObj)
}
