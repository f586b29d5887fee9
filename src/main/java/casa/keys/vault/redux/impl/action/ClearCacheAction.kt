/*
 * Action with no fields; as a plain class, it has reference equality only.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

class ClearCacheAction : Action()
