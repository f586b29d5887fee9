/*
 * Redux action carrying one checked flag for showing debit card information.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

data class ShowDebitCardInfoAction(val checked: Boolean) : Action()
