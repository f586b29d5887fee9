/*
 * Converts coin amounts between smallest units (satoshis or wei) and whole coins, and turns them
 * into grouped decimal strings or fiat values. Callers pass a Coin, and format, fiatValue,
 * displayAmount and toSmallestUnits each branch on it to the matching Bitcoin or Ethereum helper.
 * Whole-coin values come from dividing by 10^8 or 10^18, which always gives a terminating decimal,
 * so the unbounded BigDecimal.divide calls never throw. The only state is the two conversion
 * constants.
 */
package casa.keys.vault.toolbox

import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.data.Ethereum
import casa.keys.vault.data.TestBitcoin
import casa.keys.vault.data.TestEthereum

import java.math.BigDecimal
import java.math.BigInteger
import java.text.DecimalFormat

class CurrencyFormatter {
    companion object {
        const val SATOSHIS_PER_BTC: Long = 100_000_000
        val WEI_PER_ETH: BigInteger = BigInteger.valueOf(10).pow(18)

        fun format(smallestUnits: BigInteger, coin: Coin): String {
            return when (coin) {
                Bitcoin, TestBitcoin -> {
                    formatSatoshis(smallestUnits)
                }
                Ethereum, TestEthereum -> {
                    formatWei(smallestUnits)
                }
            }
        }

        fun formatLarge(largeUnits: BigDecimal, coin: Coin): String {
            // toBigInteger drops any fraction smaller than one unit: 0.123456789 BTC becomes
            // 12345678.9 satoshis, then 12345678.
            val smallestUnits: BigInteger = toSmallestUnits(largeUnits, coin).toBigInteger()
            return format(smallestUnits, coin)
        }

        fun fiatValue(units: BigInteger, price: Double, coin: Coin): Double {
            return when (coin) {
                Bitcoin, TestBitcoin -> {
                    fiatValueSatoshis(units, price)
                }
                Ethereum, TestEthereum -> {
                    // The Wei helper returns a BigDecimal, so its result is narrowed to a Double
                    // here to match the satoshi branch.
                    fiatValueWei(units, price).toDouble()
                }
            }
        }

        fun displayAmount(units: BigInteger, coin: Coin): BigDecimal {
            return when (coin) {
                Bitcoin, TestBitcoin -> {
                    BigDecimal(units).divide(BigDecimal.valueOf(SATOSHIS_PER_BTC))
                }
                Ethereum, TestEthereum -> {
                    BigDecimal(units).divide(BigDecimal(WEI_PER_ETH))
                }
            }
        }

        fun formatSatoshis(satoshis: BigInteger): String {
            // Shows up to eight fraction digits and drops trailing zeros: 150000000 satoshis gives
            // "1.5", and 123456789012 gives "1,234.56789012". Separators follow the default
            // locale.
            val df = DecimalFormat("###,###,###,##0.########")
            val satoshisDecimal = BigDecimal(satoshis)

            return df.format(satoshisDecimal.divide(BigDecimal.valueOf(SATOSHIS_PER_BTC)))
        }

        fun formatSatoshis(satoshis: BigInteger, suffix: String): String {
            return "${formatSatoshis(satoshis)} $suffix"
        }

        fun formatFiat(amount: Double): String {
            return when {
                amount == 0.0 -> "0"
                // Amounts of 1 or more lose their cents, so 1234.56 gives "1,235". Smaller ones,
                // negatives included, keep two decimals, so 0.5 gives "0.50".
                amount >= 1 -> DecimalFormat("###,###,###,##0").format(amount)
                else -> DecimalFormat("###,###,###,##0.00").format(amount)
            }
        }

        fun fiatValueSatoshis(satoshis: BigInteger, fiatPrice: Double): Double {
            val satoshisDecimal = BigDecimal(satoshis)
            val value = satoshisDecimal.divide(BigDecimal.valueOf(SATOSHIS_PER_BTC))

            // Building the BigDecimal from the price's string form keeps 0.1 as 0.1, not the
            // double's long exact binary expansion.
            return value.multiply(BigDecimal(fiatPrice.toString())).toDouble()
        }

        // ETH-specific

        fun formatWei(wei: BigInteger): String {
            // This is also capped at eight decimals, so an amount of 1 wei formats as "0".
            val df = DecimalFormat("###,###,###,##0.########")
            val weiDecimal = BigDecimal(wei)

            return df.format(weiDecimal.divide(BigDecimal(WEI_PER_ETH)))
        }

        fun fiatValueWei(wei: BigInteger, fiatPrice: Double): BigDecimal {
            val weiDecimal = BigDecimal(wei)
            val value = weiDecimal.divide(BigDecimal(WEI_PER_ETH))

            return value.multiply(BigDecimal(fiatPrice.toString()))
        }

        fun toSmallestUnits(largeUnits: BigDecimal, coin: Coin): BigDecimal {
            return when (coin) {
                Bitcoin, TestBitcoin -> largeUnits.multiply(BigDecimal.valueOf(SATOSHIS_PER_BTC))
                Ethereum, TestEthereum -> largeUnits.multiply(BigDecimal(WEI_PER_ETH))
            }
        }
    }
}
