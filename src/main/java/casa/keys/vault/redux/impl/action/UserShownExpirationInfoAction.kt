/*
 * A data-free Action whose class alone tells it apart from others.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

class UserShownExpirationInfoAction : Action()
