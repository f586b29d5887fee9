/*
 * Builds the display text for a speed option's fee from base gas and a fee rate given as JSON.
 */
package casa.keys.vault.viewmodel.transactions

import casa.keys.vault.model.FeeRate
import casa.keys.vault.toolbox.CurrencyFormatter
import casa.keys.vault.toolbox.JsonParser
import java.math.BigInteger

internal object TransactionSpeedFeeFormatter : (BigInteger, String) -> String {

    override fun invoke(baseGas: BigInteger, feeRateJson: String): String {
        val feeRate = JsonParser.deserialize(feeRateJson, FeeRate::class) as FeeRate
        // The fee is the rate times the base gas, made non-negative. For example, a rate of 2 and
        // gas of 21000 give 42000 wei.
        val feeAmount = feeRate.feeRate.multiply(baseGas).abs()
        return CurrencyFormatter.formatWei(feeAmount)
    }
}
