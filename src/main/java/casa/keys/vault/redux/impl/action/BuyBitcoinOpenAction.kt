/*
 * Action with no fields; as a plain class, its equality is by reference only.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

class BuyBitcoinOpenAction : Action()
