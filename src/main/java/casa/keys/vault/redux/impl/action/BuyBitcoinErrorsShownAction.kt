/*
 * Action with no fields; as a plain class, two separate instances are never equal.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

class BuyBitcoinErrorsShownAction : Action()
