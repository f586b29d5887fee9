/*
 * Authenticated data class for a buy order id; frequency is optional and defaults to null.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.BuyFrequency

data class SendWyreConfirmTransferAction(val buyOrderId: String, val frequency: BuyFrequency? = null) : VaultAuthenticatedAction()
