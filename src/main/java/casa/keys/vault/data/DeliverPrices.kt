/*
 * Casts an untyped response to Prices and passes it to the success callback.
 */
package casa.keys.vault.data

import casa.keys.vault.model.Prices

internal suspend fun deliverPrices(onSuccess: (Prices) -> Unit, respObj: Any?) {
    onSuccess(respObj as Prices)
}
