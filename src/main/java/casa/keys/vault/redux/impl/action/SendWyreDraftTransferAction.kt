/*
 * Holds the wallet group, entered amount and currency for a draft transfer; the account id and the
 * reassignable transfer default to null.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.sendwyre.SendWyreTransfer
import casa.keys.vault.redux.impl.composite.FiatCurrency

data class SendWyreDraftTransferAction(
    val walletGroupId: String,
    val enteredUsdAmount: Double,
    val fiatCurrency: FiatCurrency,
    val walletAccountId: String? = null,
    var transfer: SendWyreTransfer? = null)
    : VaultAuthenticatedAction()
