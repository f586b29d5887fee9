/*
 * Payload-free Redux action: with no fields, its class alone identifies it to handlers.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

class KeysetGroupsUpdatedAction : Action()
