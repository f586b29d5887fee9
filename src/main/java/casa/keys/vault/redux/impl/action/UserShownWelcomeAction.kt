/*
 * Holds no fields; only its class distinguishes it from other actions.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

class UserShownWelcomeAction : Action()
