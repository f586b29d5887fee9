/*
 * run casts the stored response to FeeRate, throwing for other types, then calls onSuccess.
 */
package casa.keys.vault.data

import casa.keys.vault.model.FeeRate

internal class FeeRateSuccessBlock(private val onSuccess: (feeRate: FeeRate) -> Unit, private val respObj: Any?) {
    fun run() {
        onSuccess(respObj as FeeRate)
    }

}
