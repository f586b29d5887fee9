/*
 * Holds an amount typed on a keypad as one display string and derives its counterpart in the other
 * unit from a fixed price. The top string is fiat or coin depending on displayType, and
 * bottomAmount, swap, amtIsValid, fiatAmount and toSmallUnits all re-parse it through
 * stripNonDigits and the locale DecimalFormat, multiplying or dividing by price. The keypad calls
 * appendDigit and delete edit the string in place and clear isMax. max sets isMax, so fiat-mode
 * conversions return maxCrypto itself. swap must read the converted value before it flips
 * displayType.
 */
package casa.keys.vault.toolbox

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.data.Coin
import casa.keys.vault.redux.impl.composite.FiatCurrency
import casa.keys.vault.toolbox.CurrencyFormatter.Companion.format
import casa.keys.vault.toolbox.CurrencyFormatter.Companion.formatLarge
import casa.keys.vault.toolbox.CurrencyFormatter.Companion.toSmallestUnits
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.text.DecimalFormat

class AmountCalculator(
        val coin: Coin,
        val price: Double,
        val maxCrypto: BigInteger,
        initialDisplayType: DisplayType = DisplayType.FIAT,
        private val maxFiatDigits: Int = 10,
        private val fiatCurrency: FiatCurrency = FiatCurrency.USD) {
    /**
     * Set only by max() and cleared by the keypad edits; while true in FIAT mode, bottomAmount and
     * toSmallUnits use maxCrypto instead of converting the typed fiat.
     */
    var isMax = false
    private var displayAmount = "0"
    /**
     * Shows at most two fraction digits, and init sets RoundingMode.DOWN, so 1.239 formats as
     * 1.23; fiatFmtFull always shows two, so 5 formats as 5.00.
     */
    val fiatFmt = DecimalFormat("###,###,###,###,###,###.##")
    val fiatFmtFull = DecimalFormat("###,###,###,###,###,###.00")
    /**
     * Default-locale format used to parse every stripped amount; its separator decides which strip
     * pattern applies.
     */
    val decimalFormat = (DecimalFormat.getInstance() as DecimalFormat)
    val decimalSeparator = decimalFormat.decimalFormatSymbols.decimalSeparator

    /**
     * Assignments are ignored; the fiat prefix appears only in FIAT mode.
     */
    var topAmountLeftLabel: String
        get() = when (displayType) {
            DisplayType.CRYPTO -> ""
            DisplayType.FIAT -> fiatCurrency.prefix
        }
        set(value) {}

    /**
     * Assignments are ignored; the coin short code appears only in CRYPTO mode.
     */
    var topAmountRightLabel: String
        get() = when (displayType) {
            DisplayType.CRYPTO -> coin.shortCode
            DisplayType.FIAT -> ""
        }
        set(value) { }

    private var displayType = initialDisplayType
        private set

    var topAmount: String
        get() {
            return displayAmount
        }
        set(value) {
            displayAmount = value
        }

    /**
     * Null when topAmount is not plain BigDecimal text, e.g. grouped "1,000" makes the constructor
     * throw.
     */
    val safeTopAmount: BigDecimal?
        get() {
            var topAmountDecimal: BigDecimal? = null
            try {
                topAmountDecimal = BigDecimal(topAmount)
            } catch (ex: Exception) {

            }

            return topAmountDecimal
        }

    /**
     * Parsing goes Double, then its string, then BigDecimal, so the value keeps its short decimal
     * form rather than the binary expansion of the double.
     */
    var bottomAmount: String
        get() {
            val doubleAmount = decimalFormat.parse(stripNonDigits(displayAmount)).toDouble()
            return when (displayType) {
                DisplayType.CRYPTO -> {
                    val fiatAmount = BigDecimal(doubleAmount.toString()).multiply(BigDecimal(price.toString()))
                    "${fiatCurrency.prefix}${fiatFmt.format(fiatAmount.toDouble())}"
                }
                DisplayType.FIAT -> {
                    // Division keeps 18 decimals; e.g. 100 at price 50000 gives 0.002, which
                    // toSmallestUnits and format turn into the coin text.
                    val fiatAmount = BigDecimal(doubleAmount.toString()).divide(BigDecimal(price.toString()), 18, RoundingMode.HALF_EVEN)
                    val txUnitsAmountText = toSmallestUnits(fiatAmount, coin)
                    val amount = if (isMax) maxCrypto else txUnitsAmountText.toBigInteger()
                    "${format(amount, coin)} ${coin.shortCode}"
                }
            }
        }
        set(value) {}

    val isSwappedFormatting: Boolean = decimalSeparator == ','

    init {
        fiatFmt.roundingMode = RoundingMode.DOWN
        logger.debug("started with price=$price and maxCrypto=$maxCrypto")
    }

    /**
     * A "0" amount is replaced outright, so 0 then 5 gives "5".
     */
    fun appendDigit(num: Int) {
        if (displayAmount == "0") {
            displayAmount = num.toString()
            isMax = false
        } else {
            // All four checks must pass: in fiat, at most one fraction digit so far and fewer than
            // maxFiatDigits before the separator; for Bitcoin in crypto, the whole-number value
            // with the new digit below 21000000; in crypto, fraction digits no more than
            // coin.numDigits. A digit failing any check is dropped.
            val topAmountAllowed = (numDigitsAfterDecimal(displayAmount) <= 1 || displayType != DisplayType.FIAT)
                    &&
                    (numDigitsBeforeDecimal(stripNonDigits(displayAmount)) < maxFiatDigits || displayType != DisplayType.FIAT)
                    &&
                    (displayType != DisplayType.CRYPTO || decimalFormat.parse(stripNonDigits(displayAmount) + num).toLong() < 21000000L || !coin.isBitcoin)
                    &&
                    (numDigitsAfterDecimal(displayAmount) <= coin.numDigits || displayType != DisplayType.CRYPTO)

            if (!topAmountAllowed) {

            } else {
                // Once a separator is present, the digit is appended as raw text, so trailing
                // zeros such as "1.0" survive.
                if (numDigitsAfterDecimal(displayAmount) > 0 || displayAmount.last() == decimalSeparator) {
                    isMax = false
                    displayAmount += num
                } else if (numDigitsAfterDecimal(displayAmount) == 1 && displayAmount.last() == '0' && displayType == DisplayType.FIAT && num == 0) {
                    isMax = false
                    displayAmount += num
                } else {
                    isMax = false
                    // With no separator, the whole number plus the new digit is reparsed and
                    // rebuilt through toSmallestUnits and format.
                    val withoutSymbol = stripNonDigits(displayAmount) + num
                    val topAmountDecimal = BigDecimal(decimalFormat.parse(withoutSymbol).toDouble().toString())
                    val txUnitsAmountText = toSmallestUnits(topAmountDecimal, coin)
                    displayAmount = format(txUnitsAmountText.toBigInteger(), coin)
                }
            }
        }
    }

    fun appendDecimalSeparator() {
        if (!displayAmount.contains(decimalSeparator)) {
            displayAmount += decimalSeparator
        }
    }

    /**
     * A one-character amount falls back to "0".
     */
    fun delete() {
        isMax = false
        if (displayAmount.length == 1 || displayAmount.length == 2 && displayAmount.contains("SYMBOL_DELIMITER")) {
            displayAmount = "0"
        } else if (numDigitsAfterDecimal(displayAmount) > 0 || displayAmount.last() == '.') {
            displayAmount = displayAmount.substring(0..(displayAmount.length - 2))
        } else {
            // Whole-number text loses its last character and is regrouped, e.g. "1,234" becomes
            // "1,23", then 123, then "123".
            displayAmount = fiatFmt.format(BigInteger.valueOf(decimalFormat.parse(stripNonDigits(displayAmount.substring(0..(displayAmount.length - 2)))).toLong()))
        }
    }

    fun displayType(): DisplayType {
        return displayType
    }

    fun max() {
        isMax = true
        displayAmount = formattedMaxAmount()
    }

    /**
     * In FIAT mode the maximum is the coin amount times price with two fixed decimals; a zero
     * balance formats as "0".
     */
    fun formattedMaxAmount(): String {
        return when (displayType) {
            DisplayType.CRYPTO -> format(maxCrypto, coin)
            DisplayType.FIAT -> {
                val maxCryptoAmountString = CurrencyFormatter.displayAmount(maxCrypto, coin)
                if (maxCryptoAmountString == BigDecimal.ZERO)
                    fiatFmt.format(BigInteger.ZERO)
                else {
                    fiatFmtFull.format(maxCryptoAmountString.multiply(BigDecimal(price.toString())))
                }
            }
        }
    }


    /**
     * bottomAmount is read before the flip, so the converted value becomes the new top; fiat goes
     * through fiatFmt and is truncated to two decimals.
     */
    fun swap(): DisplayType {
        val topAmountText = stripNonDigits(bottomAmount)
        val topAmountDecimal = BigDecimal(decimalFormat.parse(topAmountText).toDouble().toString())
        displayType = when (displayType) {
            DisplayType.CRYPTO -> DisplayType.FIAT
            DisplayType.FIAT -> DisplayType.CRYPTO
        }
        when (displayType) {
            DisplayType.CRYPTO -> displayAmount = formatLarge(topAmountDecimal, coin)
            DisplayType.FIAT -> displayAmount = fiatFmt.format(topAmountDecimal)
        }
        return displayType
    }

    /**
     * Zero is never valid. Otherwise the smallest-unit amount must lie between MIN_CRYPTO_AMT and
     * maxCrypto; if maxCrypto is not above the minimum, only the upper bound applies, e.g.
     * maxCrypto 5000 accepts 3000. A fiat max above the minimum passes without the upper bound.
     */
    fun amtIsValid(): Boolean {
        val topAmountText = stripNonDigits(this.displayAmount)
        val topAmountDecimal = BigDecimal(decimalFormat.parse(topAmountText).toDouble().toString())
        if (topAmountDecimal.compareTo(BigDecimal.ZERO) == 0) {
            return false
        } else {
            val txUnitsAmount: BigDecimal = when (displayType) {
                DisplayType.CRYPTO -> toSmallestUnits(topAmountDecimal, coin)
                DisplayType.FIAT -> {
                    val fiatAmount = topAmountDecimal.divide(BigDecimal(price.toString()), 8, RoundingMode.HALF_EVEN)
                    toSmallestUnits(fiatAmount, coin)
                }
            }

            return (isMax && displayType == DisplayType.FIAT && txUnitsAmount > MIN_CRYPTO_AMT)

                    || !(if (MIN_CRYPTO_AMT < maxCrypto.toBigDecimal()) {
                (txUnitsAmount > maxCrypto.toBigDecimal() || txUnitsAmount < MIN_CRYPTO_AMT)
            } else {
                (txUnitsAmount > maxCrypto.toBigDecimal())
            })
        }

    }


    /**
     * Empty text counts as zero; crypto is multiplied by price, and fiat is taken as is.
     */
    fun fiatAmount(): BigDecimal {
        val topAmountText = stripNonDigits(displayAmount).let { if (it.isEmpty()) "0" else it }
        val topAmountDecimal = decimalFormat.parse(topAmountText).toDouble().let {
            when (displayType) {
                DisplayType.CRYPTO -> BigDecimal(it.toString()).multiply(BigDecimal(price.toString()))
                DisplayType.FIAT -> BigDecimal(it.toString())
            }
        }

        return topAmountDecimal
    }

    /**
     * Fiat with isMax returns maxCrypto unchanged; other fiat is divided by price at 18 decimals
     * before conversion.
     */
    fun toSmallUnits(): BigInteger {
        return when (displayType) {
            DisplayType.CRYPTO -> {
                val topAmountText = stripNonDigits(this.displayAmount)
                val topAmountDecimal = BigDecimal(decimalFormat.parse(topAmountText).toDouble().toString())

                toSmallestUnits(topAmountDecimal, coin).toBigInteger()
            }

            DisplayType.FIAT -> {
                if (isMax) {
                    maxCrypto
                } else {
                    val topAmountText = stripNonDigits(this.displayAmount)
                    val topAmountDecimal = BigDecimal(decimalFormat.parse(topAmountText).toDouble().toString())
                    toSmallestUnits(topAmountDecimal.divide(BigDecimal(price.toString()), 18, RoundingMode.HALF_EVEN), coin).toBigInteger()
                }
            }
        }
    }

    /**
     * Takes a string and strips all non numerical values except for spaces and the decimal separator
     */
    private fun stripNonDigits(str: String): String {
        // Keeps digits, spaces and only the locale's decimal separator, so in a period locale
        // "$1,234.5" becomes "1234.5".
        val allowedRegex = if (this.isSwappedFormatting) {
            STRIP_NON_DIGITS_COMMA_RE
        } else {
            STRIP_NON_DIGITS_PERIOD_RE
        }
        return allowedRegex.replace(str, "").trim()
    }

    /**
     * Takes a string and returns it's length - (the index of the decimal separator)
     */
    private fun numDigitsBeforeDecimal(numStr: String): Int {
        val decimalIndex = stripNonDigits(numStr).indexOf(decimalSeparator)
        return if (decimalIndex == -1) {
            numStr.length
        } else {
            val length = numStr.length
            length - decimalIndex
        }
    }

    /**
     * Takes a string and returns the length of everything after the decimal seperator
     */
    private fun numDigitsAfterDecimal(numStr: String): Int {
        // Counts characters after the first separator, e.g. "12.34" gives 5 - 2 - 1 = 2; with no
        // separator the count is 0.
        val decimalIndex = numStr.indexOf(decimalSeparator)
        return if (decimalIndex == -1) {
            0
        } else {
            numStr.length - decimalIndex - 1
        }
    }

    companion object : LoggerCompanion(AmountCalculator::class) {
        /**
         * Lower bound for amtIsValid, in the same units as the toSmallestUnits results.
         */
        val MIN_CRYPTO_AMT = BigDecimal.valueOf(10000)

        val STRIP_NON_DIGITS_PERIOD_RE = Regex("[^\\.0-9 ]")
        val STRIP_NON_DIGITS_COMMA_RE = Regex("[^,0-9 ]")
    }

    enum class DisplayType {
        CRYPTO,
        FIAT
    }
}
