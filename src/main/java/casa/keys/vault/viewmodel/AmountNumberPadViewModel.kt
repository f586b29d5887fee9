/*
 * Runs a number pad for entering an amount. setup builds an AmountCalculator from coin, price,
 * walletBalance and the current fiat currency, falling back to USD. Each input handler changes
 * that calculator and then calls updateUiState, which rebuilds every Compose state holder from it.
 * amountCalculator is lateinit, so setup must run before any handler or before updateUiState.
 * price and walletBalance are read only in setup, so they must be set before it runs.
 */
package casa.keys.vault.viewmodel

import androidx.compose.runtime.mutableStateOf

import casa.keys.vault.logic.AccountExpirationLogic
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.composite.FiatCurrency
import casa.keys.vault.toolbox.AmountCalculator
import casa.keys.vault.util.appState
import casa.keys.vault.util.balanceComposite
import casa.keys.vault.util.currencyComposite
import casa.keys.vault.viewmodel.transactions.QRScanViewModel

import java.math.BigDecimal
import java.math.BigInteger

abstract class AmountNumberPadViewModel : QRScanViewModel() {
    /**
     * These are the key values passed to onNumberClick: the digit strings are parsed with toInt,
     * and the two symbols choose delete or decimal separator.
     */
    companion object {
        const val NUM_ONE = "1"
        const val NUM_TWO = "2"
        const val NUM_THREE = "3"
        const val NUM_FOUR = "4"
        const val NUM_FIVE = "5"
        const val NUM_SIX = "6"
        const val NUM_SEVEN = "7"
        const val NUM_EIGHT = "8"
        const val NUM_NINE = "9"
        const val NUM_ZERO = "0"

        const val SYMBOL_DELETE = "SYMBOL_DELETE"
        const val SYMBOL_DELIMITER = "SYMBOL_DELIMITER"
    }

    /**
     * Built as left label, amount, then right label, with a space before the right label only in
     * crypto mode.
     */
    val topAmount = mutableStateOf("0")
    val bottomAmount = mutableStateOf("0")
    val availableAmount = mutableStateOf("0")

    val showAvailableAmount = mutableStateOf(false)

    val continueEnabled = mutableStateOf(false)

    val showAmtTooLowError = mutableStateOf(false)

    /**
     * Shows the unit that is not being entered: the coin code while entering fiat, and the
     * currency name while entering crypto.
     */
    val displayTypeShortCode = mutableStateOf(coin.shortCode)

    lateinit var amountCalculator: AmountCalculator

    /**
     * This copy of the calculator's mode is kept in step only by setup and onSwapInputType.
     */
    var displayType = AmountCalculator.DisplayType.FIAT

    var isSendMaxEnabled: Boolean = true

    var isNumpadEnabled: Boolean = true

    var walletBalance: BigInteger = BigInteger.ZERO

    /**
     * Compared with the app state's tempUnHiddenDeviceGroupId to decide whether a hidden balance
     * is shown for this group.
     */
    var deviceGroupId: String = ""

    var price: Double = 1.0

    fun setup() {
        amountCalculator =
            AmountCalculator(
                coin = coin,
                price = price,
                maxCrypto = walletBalance,
                fiatCurrency = Dispatcher.currencyComposite?.currentCurrency() ?: FiatCurrency.USD,
            )

        displayType = amountCalculator.displayType()
        setDisplayTypeShortCode()

        updateUiState()
    }

    override fun updateUiState() {
        topAmount.value =
            amountCalculator.topAmountLeftLabel +
                amountCalculator.topAmount +
                (
                    if (displayType == AmountCalculator.DisplayType.CRYPTO) {
                        " "
                    } else {
                        ""
                    }
                ) +
                amountCalculator.topAmountRightLabel
        bottomAmount.value = amountCalculator.bottomAmount

        // After the grace period only sending the maximum amount is allowed
        continueEnabled.value =
            amountCalculator.amtIsValid() &&
            (
                Dispatcher.instance?.appState
                    ?.composite()
                    ?.accountExpirationComposite
                    ?.expirationState() != AccountExpirationLogic.AccountExpirationState.PostGracePeriod ||
                    amountCalculator.isMax
            )

        val amtSmallUnits = amountCalculator.toSmallUnits()
        // Flags only a nonzero amount below MIN_CRYPTO_AMT, and only when the wallet holds more
        // than that minimum, so an empty entry of 0 shows no error.
        showAmtTooLowError.value =
            (BigDecimal(walletBalance) > AmountCalculator.MIN_CRYPTO_AMT) &&
            amtSmallUnits != BigInteger.ZERO &&
            amtSmallUnits < AmountCalculator.MIN_CRYPTO_AMT.toBigInteger()

        // Fiat gives the currency prefix (or "$") and no suffix; crypto gives no prefix and the
        // coin code as a suffix.
        val (symbol, suffix) =
            when (amountCalculator.displayType()) {
                AmountCalculator.DisplayType.FIAT -> {
                    Pair(Dispatcher.currencyComposite?.currentCurrency()?.prefix ?: "\$", "")
                }
                AmountCalculator.DisplayType.CRYPTO -> {
                    Pair("", " ${coin.shortCode}")
                }
            }

        // True only when balances are hidden and this device group is not the one temporarily
        // unhidden.
        showAvailableAmount.value =
            Dispatcher.balanceComposite?.balancesAreHidden() == true &&
            Dispatcher.instance?.appState?.tempUnHiddenDeviceGroupId != deviceGroupId
        availableAmount.value =
            symbol + amountCalculator.formattedMaxAmount() + " " + suffix
    }

    fun onNumberClick(value: String) {
        // When the pad is disabled, the key is ignored and the UI state is not refreshed.
        if (isNumpadEnabled) {
            // Any value other than the two symbols goes through toInt, so a non-numeric string
            // throws NumberFormatException.
            when (value) {
                SYMBOL_DELIMITER -> amountCalculator.appendDecimalSeparator()
                SYMBOL_DELETE -> amountCalculator.delete()
                else -> amountCalculator.appendDigit(value.toInt())
            }
            updateUiState()
        }
    }

    fun onSwapInputType() {
        // swap returns the new mode, which must be stored before setDisplayTypeShortCode reads it.
        displayType = amountCalculator.swap()
        setDisplayTypeShortCode()
        updateUiState()
    }

    private fun setDisplayTypeShortCode() {
        displayTypeShortCode.value =
            if (displayType == AmountCalculator.DisplayType.FIAT) {
                coin.shortCode
            } else {
                Dispatcher.currencyComposite?.currentCurrency()?.name ?: "USD"
            }
    }

    fun onSendMax() {
        // The calculator's max sets isMax, which keeps continueEnabled possible after the grace
        // period.
        if (isSendMaxEnabled) {
            amountCalculator.max()
            updateUiState()
        }
    }
}
