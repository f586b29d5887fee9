/*
 * Carries the fiat amount, currency, bio info and wallet group for an order, while quote starts
 * null and, as a var, can be set later.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.sendwyre.SendWyreBioInfo
import casa.keys.vault.model.sendwyre.SendWyreOrderQuote
import casa.keys.vault.redux.impl.composite.FiatCurrency

data class SendWyreOrderRequestAction(
    val enteredFiatAmount: Double,
    val fiatCurrency: FiatCurrency,
    val bioInfo: SendWyreBioInfo,
    val walletGroupId: String,
    var quote: SendWyreOrderQuote? = null)
    : VaultAuthenticatedAction()
