/*
 * Deserializes a JSON fee rate, multiplies its feeRate by baseGas and returns the absolute
 * product; for example, rate -3 with gas 10 gives 30.
 */
package casa.keys.vault.redux.impl.composite

import casa.keys.vault.model.FeeRate
import casa.keys.vault.toolbox.JsonParser
import java.math.BigInteger

internal object FeeDisplayCalculator : Function2<BigInteger, String, BigInteger> {
    override fun invoke(baseGas: BigInteger, feeRateJson: String) =
        (JsonParser.deserialize(feeRateJson, FeeRate::class) as FeeRate).let { feerate ->
            feerate.feeRate.multiply(baseGas).abs()
        }
}
