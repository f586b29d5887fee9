/*
 * Plain Action with an empty body, carrying no payload at all.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

class SendWyreDeletePaymentMethodAction : Action() {
}
