/*
 * Action with no fields, so its class alone carries the meaning.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

class AppMovedToForegroundAction: Action()
