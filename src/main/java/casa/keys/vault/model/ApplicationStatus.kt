/*
 * Holds application status: maintenance and version gates, a buy toggle, fee-rate floors
 * defaulting to 2000, and nested fee estimates for each of the BTC and TBTC networks.
 */
package casa.keys.vault.model

import java.math.BigInteger

data class ApplicationStatus(
    val maintenanceMode: Boolean,
    val minimumAppVersion: String,
    val allowBuyBtc: Boolean = true,
    val minFeeRate: BigInteger = 2000.toBigInteger(),
    val minFeeRateTestnet: BigInteger = 2000.toBigInteger(),
    val suggestedBtcFeeRate: BigInteger? = null,
    val feeEstimates: FeeEstimates,
) {
    data class FeeEstimates(
        val BTC: FeeEstimate,
        val TBTC: FeeEstimate,
    ) {
        /**
         * One network's slow, suggested and fast rates, with its minimum rate and maximum total.
         */
        data class FeeEstimate(
            val slowRate: BigInteger,
            val suggestedRate: BigInteger,
            val fastRate: BigInteger,
            val minimumRate: BigInteger,
            val maximumTotal: BigInteger,
        )
    }
}
