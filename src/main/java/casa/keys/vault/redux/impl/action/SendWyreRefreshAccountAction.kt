/*
 * Carries no payload, and since it is not a data class each instance is distinct.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

class SendWyreRefreshAccountAction() : Action()
