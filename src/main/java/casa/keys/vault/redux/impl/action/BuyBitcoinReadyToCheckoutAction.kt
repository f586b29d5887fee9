/*
 * Collects the entered amount, quote amount, wallet group, bio info and fiat currency in one
 * checkout action.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.sendwyre.SendWyreBioInfo
import casa.keys.vault.redux.impl.composite.FiatCurrency

/**
 * checkoutUrl is the only mutable property and starts as null, so it can be filled in after the
 * action is built.
 */
data class BuyBitcoinReadyToCheckoutAction(
    val enteredUsdAmount: Double,
    val quoteAmount: Double,
    val walletGroupId: String,
    val bioInfo: SendWyreBioInfo,
    val fiatCurrency: FiatCurrency,
    var checkoutUrl: String? = null
): VaultAuthenticatedAction()
